import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// IView interface defines the methods that we must implement.
public class HeartbeatScanner implements IView
{
    Image[] imagesBeat;
    Image imgFlat;
    Image imgSlide;

    String sImg;

    int slideSpeed;
    int beatSpeed;
    int frameWait;
    int slide;
    boolean fadeDown;
    boolean slideDown;
    int fadeY;
    int slideY;
    int slideWait;
    boolean pressed;
    int x;
    int y;
    int w;
    int h;

    int scanX;
    int scanY;
    int imgCenterX;
    int imgCenterY;
    int beatX;
    int frame;

    static final int IMGBEATNR = 10;

    static final int FRAMESTEP = 3;

    static final int SLIDEFRAMES = 100;
    // Initialize the view.
    public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
    {
        beatX = -1;
        frame = -1;

        scanX = 0;
        beatSpeed = 100;
        frameWait = IMGBEATNR;
        slide = 0;
        imgSlide = null;
        fadeDown = true;
        slideDown = true;
        fadeY = this.scanY;
        slideY = 0;
        pressed = false;
        
        // Load all heartbeat images.
        imagesBeat = new Image[IMGBEATNR];
        for (int i = 0; i < IMGBEATNR; i++){
            imagesBeat[i] = App.loadImage("/Heartb_" + (i + 1) + ".png");
        }
        // Load the flatline image.
        imgFlat = App.loadImage("/Heartb_flat.png");

        // The beat strip sits at the bottom of the view. For example, y 0, height 320 and image
        // height 60 give scanY 260.
        this.scanY = h + this.y - imagesBeat[0].getHeight();

        // The vertical midpoint of the area above the strip. For example, y 0 and scanY 260 give
        // 130.
        imgCenterY = ((this.scanY - this.y) / 2) + this.y;

        imgCenterX = (this.w / 2) + x;

    }

    public void initPosition(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
    }

    boolean scrollSlide()
    {
        boolean ret = false; 
        if (imgSlide != null){
            // calculate if image is too big for screen
            // subtract image size from display size
            int slideH = App.VIEWHEIGHT - imagesBeat[0].getHeight();

            // A slide scrolls only if it is more than 10 pixels taller than the space above the
            // beat images.
            if (imgSlide.getHeight() - 10 > slideH){
                ret = true;
            }
        }
        return ret;
    }

    public void move(int x, int y)
    {
    }

    // Paint the view.
    public void paint(Graphics g)
    {
        // Set the background
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);

        if (frame != -1){
            if (frame < 5){
                // Draw flatlining screen.
                g.drawImage(imgFlat, scanX - imgFlat.getWidth(), this.scanY, Graphics.TOP | Graphics.LEFT);
            }
            // Draw heartbeat image.
            g.drawImage(imagesBeat[frame], beatX, this.scanY, Graphics.TOP | Graphics.LEFT);
            
            if (frame == IMGBEATNR - 1){
                // Draw flatlining screen after beat.
                
                // Beat image width minus image width positions the flatliner
                // behind the beat image.
                g.drawImage(imgFlat, beatX + imagesBeat[0].getWidth() - imgFlat.getWidth() + 4, this.scanY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Draw flatlining.
            g.drawImage(imgFlat, scanX - imgFlat.getWidth(), this.scanY, Graphics.TOP | Graphics.LEFT);
        }

        if (imgSlide != null){
            // Clip slides to the area above the beat strip so they never overdraw it.
            App.pushClip(g, x, y, w, this.scanY - 1);
            if (scrollSlide()){
                g.drawImage(imgSlide, imgCenterX, this.slideY, 
                    Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(imgSlide, imgCenterX, imgCenterY, Graphics.VCENTER | Graphics.HCENTER);
            }
            App.popClip(g);

        }

        if (fadeY > 0){
            // Only fill the screen as long as the slide image is brought
            // in.
            g.setColor(0x000000);
            g.fillRect(x, y, w, fadeY);
        } else {
            // Not fading.

            // Flash "PRESS HERE" on the screen while the scanner is not
            // pressed.
            if (!pressed && App.isFlashed()){
                int xp = App.DISPLAYWIDTH / 2;
                int yp = this.scanY + imagesBeat[0].getHeight() / 2 - g.getFont().getHeight() / 2;
                g.setColor(0xffffffff);
                g.drawString("PRESS HERE", xp, yp, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // Handle keyCodes, the platform independent codes for the key
    public void keyPressed(int key, int action)
    {
        if ((key == App.LSK) || (action == 23)){
            // Signal that an action key was pressed.
            // Hide the left soft key label.
            App.setSK1("");
            // Signal that we are running now.
            pressed = true;
            // Set the frame beat up immediately.
            frameWait = 1;
       }
    }

    // Handle keyCodes, the platform independent codes for the key
    public void keyReleased(int key, int action)
    {
        if ((key == App.LSK) || (action == 23)){
            // Signal that the scanner is released.
            pressed = false;
            // Wait beats until we continue when hand has been taken off the
            // scanner.
            slideWait = SLIDEFRAMES;
        }
    }

    // The view stopped being the top view.
    public void pause()
    {
    }

    // This view is now the top view.
    public void resume()
    {
    }

    // The view is about to be closed.
    public void close(boolean isTopLevel)
    {
        App.suppressPause(false);
    }

    public void frame()
    {
        scanX += FRAMESTEP;

        // The scan wraps only while no beat is playing. During a beat scanX keeps growing and is
        // repositioned when the beat ends.
        if (scanX > App.DISPLAYWIDTH){
            if (frame == -1){
                scanX = 0;
            }
        }

        // The speed comes from the current slide and is clamped to 0..100 every frame, since the
        // stored value is unchecked.
        this.beatSpeed = this.slideSpeed;
        if (beatSpeed > 100){
            beatSpeed = 100;
        }
        if (beatSpeed < 0){
            beatSpeed = 0;
        }

        // A higher beat speed gives a shorter wait between beats.
        int minus = (beatSpeed / 2) + 50;
        
        // The wait between beats runs from 60 frames at beat speed 0 down to 10 frames at 100. For
        // example, a speed of 50 gives minus 75 and a 35-frame wait.
        int frameSpeed = 110 - minus;

        if (frame >= 0){
            frame++;
            if (frame >= IMGBEATNR){
                // After the last beat frame, the scan resumes 6 pixels past the right edge of the
                // beat image, so the line continues behind the finished beat.
                scanX = beatX + imagesBeat[0].getWidth() + 6;
                beatX = -1;
                frame = -1;
            }
        }

        // The beat countdown runs only while the scanner is held. At zero a beat starts and the
        // wait restarts from frameSpeed.
        if (frameWait != 0){
            if (pressed){
                frameWait--;
            }
        } else {
            // Start a heartbeat at the current scan position.
            beatX = scanX - 2;
            frame = 0;
            frameWait = frameSpeed;
        }

        // Load the first slide if none is loaded yet.
        if (slide <= 0){
            slide = 1;
            loadSlide();
            slideWait = SLIDEFRAMES;
        } else {
            if (pressed){
                // Slides advance only after SLIDEFRAMES frames of continuous pressing, because
                // each release resets slideWait to SLIDEFRAMES.
                slideWait--;
            }
            if (slideWait <= 0){
                slide++;
                // Load the next slide.
                loadSlide();
                slideWait = SLIDEFRAMES;
            }
        }

        if (fadeY > 0){
            // Fade step size.
            int step = this.scanY / 6;

            if (fadeDown){
                // Fading down, adding steps.
                fadeY += step;
                if (fadeY >= this.scanY){
                    // Fully covered, switch to the new slide.
                    fadeY = this.scanY;
                    fadeDown = false;

                    // Set scroll slide coordinates.
                    slideY = 0;
                    slideDown = true;
                    try {
                        // The new image is created only while the view is fully covered, so the
                        // swap is never visible.
                        imgSlide = Image.createImage(sImg);
                    } catch (IOException e){
                        // Keep the previous slide image.
                    }
                }
            } else {
                // Fading up, subtracting steps
                fadeY -= step;
                if (fadeY <= 0){
                    fadeY = 0;
                    fadeDown = true;
                }
            }
        } else {
            // Next slide not fading, handle regular slide scrolling.
            if (scrollSlide() && imgSlide != null){
                // Calculate if image is too big for screen
                // subtract image size from display size.
                int slideH = App.VIEWHEIGHT - imagesBeat[0].getHeight();

                // The slide bounces between slideY 0 and the position where its bottom meets the
                // area above the beat strip.
                if (slideDown){
                    slideY--;
                    if (imgSlide.getHeight() + slideY <= slideH){
                        slideDown = false;
                    }
                } else {
                    slideY++;
                    if (slideY == 0){
                        slideDown = true;
                    }
                }
            }
        }

        // frame equals 1 once per beat, so this vibrates once. The duration runs from 10 at speed
        // 0 to 35 at speed 100.
        if (frame == 1){
            // Vibrate once per heartbeat, longer for a faster heartbeat.
            App.vibrate((this.beatSpeed / 4) + 10);
        }
    }

    void loadSlide()
    {
        sImg = null;

        slideSpeed = App.getGlobalValueInt("slide.heart-speed." + slide, 0);

        sImg = App.getGlobalValue("slide.image." + slide, "");

        // An empty image value for this slide number ends the slide sequence and switches to the
        // result view.
        if (sImg.length() == 0){
            App.activateView(App.getGlobalValueInt("view.result"));
        } else {
            fadeY = 1;
            fadeDown = true;
        }
    }
    // Handle touch interaction: pointer pressed at x, y.
    public void pointerPressed(int x, int y)
    {
        App.setSK1("");
        // Signal that we are running now.
        pressed = true;
        // Set the frame beat up immediately.
        frameWait = 1;
    }

    // Handle touch interaction: pointer released at x, y.
    public void pointerReleased(int x, int y)
    {
        // Signal that the scanner is released.
        pressed = false;
        // Wait beats until we continue when hand has been taken off the
        // scanner.
        slideWait = SLIDEFRAMES;
    }

    // Handle touch interaction: pointer dragged to x, y.
    public void pointerDragged(int x, int y)
    {
    }
}
