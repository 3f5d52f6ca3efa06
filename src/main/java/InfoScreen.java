import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The help (page 0) and about (page 1) texts. Its back command returns to the title menu.
 */
public final class InfoScreen extends Form implements CommandListener {

    public InfoScreen(int page) {
        super(MainGameCanvas.mainMenuItems[page + 3]);
        append(MainGameCanvas.aboutTexts[page]);
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
        ActorManager.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        ActorManager.display.setCurrent(ActorManager.instance);
    }
}
