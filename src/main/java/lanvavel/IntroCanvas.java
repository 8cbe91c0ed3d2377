/*
 * Full-screen canvas that draws one image at the top-left corner and switches to the game canvas
 * on any key. The image starts as /lanvavel.png; if loading throws, the error is logged and
 * introImage stays null.
 */
package lanvavel;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends FullCanvas {
 
    LanvaVel midlet;
    public Image introImage;
    
    public IntroCanvas(LanvaVel midlet) {
        this.midlet=midlet;           
         try {                    
            introImage=Image.createImage("/lanvavel.png");
         } catch (Exception ex) {  
           Log.log("Intro()="+ex.toString()); 
        }     
        Log.log("Intro ok");
    }

    public final void paint(Graphics g)
    {       
        g.drawImage(introImage,0,0,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Any key, soft keys included, leaves this screen.
     */
    public final void keyPressed(int keyCode) {
        midlet.showGameCanvas();
    }

    public final Image getIntroImage() {
        return introImage;
    }


    /**
     * LanvaVel passes the help image here, so after the # key this canvas shows help.png.
     */
    public void setIntroImage(Image introImage) {
        this.introImage = introImage;
    }
}
