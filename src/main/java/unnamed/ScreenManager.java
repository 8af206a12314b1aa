package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The display stack. A BaseScreen is shown inside the single full-screen SplashScreen canvas; any
 * other Displayable (a native TextBox, a Form) is handed to the Display. addItem opens a screen
 * over the current one and goBack returns to it.
 */
public final class ScreenManager {
    private static ScreenManager instance;
    public Display display;
    public SplashScreen canvas;
    /** The screen or displayable in front. */
    public Object current;
    /** The screen the menu commands act on: the BaseScreen shown in the canvas. */
    public Object selectedTarget;
    public TextBox currentTextBox;
    /**
     * Screens to return to, newest last; addItem pushes one and goBack pops one.
     */
    private final Vector stack = new Vector();

    private ScreenManager(Display display) {
        this.display = display;
    }

    /**
     * Replaces any earlier instance; getInstance and current return null until this has run.
     */
    public static ScreenManager create(Display display) {
        instance = new ScreenManager(display);
        return instance;
    }

    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * Same instance as getInstance.
     */
    public static ScreenManager current() {
        return instance;
    }

    /**
     * Shows the canvas, and through setCurrent the BaseScreen it holds, if it holds one.
     */
    public void init() {
        this.canvas = SplashScreen.getInstance();
        setCurrent(this.canvas);
    }

    /**
     * Shows a BaseScreen in the canvas, or any Displayable on the Display; the stack is left as it
     * is.
     */
    public void setCurrent(Object screen) {
        // the canvas brought to the front shows its BaseScreen, which is then the screen in front
        if (screen == this.canvas && SplashScreen.getScreen() != null) {
            // current and the stack then hold the BaseScreen rather than the canvas, so goBack
            // returns to that screen.
            screen = SplashScreen.getScreen();
        }
        if (screen instanceof BaseScreen) {
            SplashScreen.setScreen((BaseScreen) screen);
            // shown on the canvas, as SplashScreen.showNotify marks the screen in front: it ticks
            ((BaseScreen) screen).shown = true;
            // A native displayable leaves selectedTarget on the last BaseScreen, so menu commands
            // still act on it.
            this.selectedTarget = screen;
            // setting the canvas that is already shown makes the host hide it after showing it
            if (this.display.getCurrent() != this.canvas) {
                this.display.setCurrent(this.canvas);
            }
        } else if (screen instanceof Displayable) {
            this.display.setCurrent((Displayable) screen);
        }
        // Kept for every kind of screen; addItem pushes this value before showing the next one.
        this.current = screen;
        clearScreen();
    }

    /** Opens screen over the current one; goBack returns to it. */
    public void addItem(Object screen) {
        // The screen in front before this call, which may be null before init.
        this.stack.addElement(this.current);
        setCurrent(screen);
    }

    public void goBack() {
        // With an empty stack the screen in front stays as it is.
        if (this.stack.size() > 0) {
            Object previous = this.stack.lastElement();
            this.stack.removeElementAt(this.stack.size() - 1);
            setCurrent(previous);
        }
    }

    /** Hands the Display to a native displayable, such as the T9 TextBox. */
    public void showDisplayable(Displayable displayable) {
        // Only a TextBox is remembered here; restoreScreen clears it again.
        if (displayable instanceof TextBox) {
            this.currentTextBox = (TextBox) displayable;
        }
        addItem(displayable);
    }

    /** Leaves the native displayable and shows the screen that was in front before it. */
    public void restoreScreen() {
        this.currentTextBox = null;
        goBack();
    }

    /** Repaints the canvas, for example after a message box has left it. */
    public void clearScreen() {
        // Before init there is no canvas and nothing is repainted.
        if (this.canvas != null) {
            this.canvas.repaint();
        }
    }
}
