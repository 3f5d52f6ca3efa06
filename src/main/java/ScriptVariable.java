/**
 * A level script's variable, declared by command '7' and set by command '8'.
 */
public final class ScriptVariable {
    public String name;
    public int value;
}
