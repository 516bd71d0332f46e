import javax.microedition.lcdui.Graphics;

/**
 * One sequence of an Animation played at a screen position: the logo, the HUD icons, the menu
 * pointer and the shop icons.
 */
final class Pose {
    int x;
    int y;
    private final Animation animation;
    private int sequence;
    private int frame;
    private int time;
    private boolean finished;

    Pose(Animation animation, int x, int y) {
        this.animation = animation;
        this.x = x;
        this.y = y;
    }

    final void setPose(int sequence) {
        this.sequence = sequence;
        frame = 0;
        time = 0;
        finished = false;
    }

    final void setFrame(int frame) {
        this.frame = frame;
        time = 0;
    }

    final void paint(Graphics g) {
        animation.paintSequence(g, sequence, frame, x, y, 0, 0, 0);
    }

    /** One tick: the frame shows for its frame time in ticks; after the last one the pose is finished. */
    final void advance() {
        if (finished) {
            return;
        }
        if (++time >= animation.getFrameTime(sequence, frame)) {
            time = 0;
            if (frame + 1 < animation.getFrameCount(sequence)) {
                frame++;
            } else {
                finished = true;
            }
        }
    }

    final boolean isFinished() {
        return finished;
    }
}
