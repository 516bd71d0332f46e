// Host stand-in: MicroEmulator's J2SE device with two changes. MicroEmulator 2.0.4 copies the pixels
// of Graphics.drawRGB(..., processAlpha = true) into the image, alpha and all, where a phone blends
// them over what is already drawn; the game's start fade and day/night tint rely on that blend.
// MicroEmulator also lacks Graphics.getDisplayColor (it prints a message and answers -1); here it
// answers the colour as the images store it, 24-bit RGB, which the shadows, the sniper scope and
// its target test compare pixels against. device.xml names this class.
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class BlendingDevice extends J2SEDevice {
    private DeviceDisplay display;

    public DeviceDisplay getDeviceDisplay() {
        if (display == null) {
            display = new BlendingDisplay(getEmulatorContext());
        }
        return display;
    }

    static final class BlendingDisplay extends J2SEDeviceDisplay {
        BlendingDisplay(EmulatorContext context) {
            super(context);
        }

        public Image createImage(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException();
            }
            return new BlendingImage(width, height);
        }
    }

    static final class BlendingImage extends J2SEMutableImage {
        BlendingImage(int width, int height) {
            super(width, height);
        }

        public Graphics getGraphics() {
            Graphics2D g = (Graphics2D) getImage().getGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new BlendingGraphics(g, this);
        }
    }

    static final class BlendingGraphics extends J2SEDisplayGraphics {
        BlendingGraphics(Graphics2D g, J2SEMutableImage image) {
            super(g, image);
            setColor(0);
        }

        public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
            if (!processAlpha || width <= 0 || height <= 0) {
                super.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
                return;
            }
            BufferedImage block = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            block.setRGB(0, 0, width, height, rgb, offset, scanlength);
            getGraphics().drawImage(block, x, y, null);
        }

        public int getDisplayColor(int color) {
            return color & 0xFFFFFF;
        }
    }
}
