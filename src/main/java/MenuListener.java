/** Receives the actions of a Menu (its items and soft keys). */
public interface MenuListener {
    /**
     * The menu comes with each call, so one listener can tell several menus apart.
     */
    void handleMenuAction(Menu menu, int index, int action);
}
