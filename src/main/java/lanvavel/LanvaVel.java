/*
 * On first start it builds both canvases and the help form, shows the intro canvas, loads the help
 * image, and opens the record store to restore credits into the game canvas. The helper methods
 * switch the Display between the game canvas, the intro canvas (reused to show the help image) and
 * the help form. The help form's Back command comes back through commandAction. destroyApp saves
 * credits to the record chosen in loadCredits before notifying the platform.
 */
package lanvavel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet that owns the display, both canvases and the help form, and keeps the player's credits as
 * one int record in the "LanvaVelDB" record store between runs.
 */
public class LanvaVel extends MIDlet implements CommandListener {
    private RecordStore recordStore;
    /**
     * Id of the credits record, set by loadCredits and reused by destroyApp for setRecord.
     */
    private int recordId;
    private String recordStoreName = "LanvaVelDB";
    Display display;
    PokerCanvas gameCanvas;
    IntroCanvas introCanvas;
    HelpForm helpForm;

    Image helpImage=null;
    String helpText=new String();
    
    protected void pauseApp() {
    }

    protected void startApp() {
        // On resume after pauseApp the game and its credits are kept as they are.
        if (gameCanvas!=null) return;
        display = Display.getDisplay(this);
        gameCanvas =new PokerCanvas(this);
        introCanvas=new IntroCanvas(this);
        
        helpText="This is the help form for LanvaVel for 6310i\n\n"
                +"Jean Dupont\nhttp://jdupont.example\njdupont@mail.example\n\n"
                +"LanvaVel is a video poker like game, with double\n\n"
                +"How to play ?\nSelect or deselect the cards with the keys 1 to 5 and use the command keys for action\n\n"
                +"Score table:\n"
                +"Royal Flush: 500\n"
                +"Straight Flush: 100\n"
                +"Four of a kind: 25\n"
                +"Full House: 7\n"
                +"Flush: 6\n"
                +"Straight: 5\n"
                +"Three of a kind: 4\n"
                +"Two pairs: 1\n"
                +"Jacks or better: 1"
                ;
        helpForm=new HelpForm(this,helpText);
        // initGame allocates the arrays and images that paint relies on, so it runs before any
        // canvas can be shown.
        gameCanvas.initGame();        
        display.setCurrent(introCanvas);

        try {
           helpImage =Image.createImage("/help.png");
        } catch(Exception e) {
              Log.log("pb in loading HelpImage");
        }

        try {
           // The true flag creates the store on first run; on failure recordStore stays null, and
           // both loadCredits and destroyApp then return early.
           recordStore =RecordStore.openRecordStore(recordStoreName, true);        
        } catch(Exception e) {
            System.out.println("unable to load credits "+e);
        }        
        // Fallback stake: if the store is missing or reading fails, the player starts with this
        // single credit.
        gameCanvas.credits=1;
        loadCredits();
    }

    /**
     * Writes the credit count back over the record found or created by loadCredits, then closes
     * the store. Nothing is saved when the store did not open.
     */
    public void destroyApp(boolean unconditional) {               
        if (recordStore==null) return ;        
        ByteArrayOutputStream b =new ByteArrayOutputStream();
        DataOutputStream      d =new DataOutputStream(b);           
        try {
             d.writeInt(gameCanvas.credits);       
        } catch (IOException e) {
            System.out.println("Can't save highScore "+e);
        }
        byte[] data_array=b.toByteArray();        
        try {
            recordStore.setRecord(recordId, data_array, 0, data_array.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("Unable to save the high score "+e);
        }          
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Reads the stored credit count into the game canvas. An empty store gets a new record holding
     * 10 credits. Otherwise the record id is taken as getNextRecordID minus one, so next id 2
     * gives record 1, the one added on the first run. A null record also yields 10 credits.
     */
    public void loadCredits() {
        DataInputStream inputStream=null;
        ByteArrayInputStream bin;        
        if (recordStore == null) return ;
                
        try {
            
            if (recordStore.getNumRecords()==0) {
                gameCanvas.credits=10;
                ByteArrayOutputStream b =new ByteArrayOutputStream();
                DataOutputStream    d =new DataOutputStream(b);        
                try {
                    d.writeInt(gameCanvas.credits);       
                } catch (IOException e) {
                    System.out.println("Can't save credits "+e);
                }
                byte[] data_array=b.toByteArray();
                recordId=recordStore.addRecord(data_array, 0, data_array.length);           
            } else {        
                recordId=recordStore.getNextRecordID();        
                if (recordId>0) {
                    recordId--;
                    byte[] buffer=recordStore.getRecord(recordId);                        
                    if (buffer!=null) {
                        bin = new ByteArrayInputStream(buffer);
                        inputStream = new DataInputStream(bin);
                        gameCanvas.credits=inputStream.readInt();
                    } else {
                        gameCanvas.credits=10;
                    }
                }
            }
        } catch (Exception e) {
            // Any store or stream error leaves credits at the value they already had, 1 from
            // startApp unless already set to 10.
            System.out.println("unable to load credits "+e);
        }
    }
    
    void showGameCanvas() {
       display.setCurrent(gameCanvas);        
    }

    void showIntroCanvas() {
        // The help picture replaces the intro image for the rest of the run, and any key on that
        // canvas still returns to the game.
        introCanvas.setIntroImage(helpImage);
        display.setCurrent(introCanvas);        
    }
    void showHelpForm() {
       display.setCurrent(helpForm);
       // The listener is attached each time the form is shown; the form carries only its Back
       // command.
       helpForm.setCommandListener(this);
    }
    
    /**
     * This listener is attached only to the help form, whose single command is Back, so every
     * command returns to the game.
     */
    public void commandAction(Command command, Displayable disp) {
        showGameCanvas();    
    }
}
