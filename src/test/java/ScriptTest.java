/*
 * Calls the private loadScript through reflection with a reader on "/t.pak", waits for loadState
 * 5, then checks each variable the script should have set or skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The script rules the levels rest on, run by the game loop from a script in the test pack
 * "/t.pak".
 */
public class ScriptTest {

    @Test
    public void variablesArithmeticConditionsBlocksAndLabels() throws Exception {
        MainGameCanvas game = Phone.newGame();
        Method loadScript = MainGameCanvas.class.getDeclaredMethod("loadScript", ResourceLoader.class, String.class);
        loadScript.setAccessible(true);
        loadScript.invoke(game, new ResourceLoader("/t.pak", true), "/rules.s");
        // loadState 5 marks the script's end, the same wait Phone.play uses after a level loads.
        Phone.waitFor("the script to end", () -> MainGameCanvas.loadState == 5);
        assertEquals("a keeps its first value", Integer.valueOf(5), value("a"));
        assertEquals("b = a*3", Integer.valueOf(15), value("B"));
        assertEquals("c = b, then +1 after the jump", Integer.valueOf(16), value("c"));
        assertEquals("a true block runs", Integer.valueOf(1), value("inblock"));
        assertNull("a false block is skipped", value("skipped"));
        assertNull("a goto skips to its label", value("missed"));
        assertNull("';' ends the script", value("after"));
    }

    /**
     * Looks a variable up by name without regard to case, so "B" finds the script's b; null means
     * the script never set it.
     */
    private static Integer value(String name) {
        for (int i = 0; i < MainGameCanvas.variables.size(); i++) {
            ScriptVariable variable = (ScriptVariable) MainGameCanvas.variables.elementAt(i);
            if (variable.name.equalsIgnoreCase(name)) {
                return Integer.valueOf(variable.value);
            }
        }
        return null;
    }
}
