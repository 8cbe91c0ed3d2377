/*
 * Builds a titled form that holds the given help text as one string item and carries a Back screen
 * command. goBack only switches the display back to the game canvas through the midlet.
 */
package lanvavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the help text with a single Back command. LanvaVel handles that command.
 */
public class HelpForm extends Form {   
    LanvaVel midlet;  
    
    static final String backLabel="Back";
       
    String text;
    
    public HelpForm(LanvaVel midlet,String text) {        
        super("LanvaVel HelpForm");
        this.midlet=midlet;        
        append(new StringItem(null,text));           
        addCommand(new Command(backLabel,  Command.SCREEN,0));
    }
    
    public void goBack(Command command, Displayable disp) {
        midlet.showGameCanvas();
    }
}
