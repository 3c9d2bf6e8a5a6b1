/*
 * LCDUI command that also carries an action code and an argument besides its label, type and
 * priority.
 */
import javax.microedition.lcdui.Command;

public class MenuCommand extends Command {

    int actionCode;

    int argument;

    MenuCommand(String str, int type, int priority, int action, int arg) {
        super(str, type, priority);
        actionCode = action;
        argument = arg;
    }
}
