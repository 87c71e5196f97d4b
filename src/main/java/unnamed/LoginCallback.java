package unnamed;

/**
 * Told by the login poll when a login has stored a new user id.
 */
public interface LoginCallback {
    /**
     * Called on the poll's timer thread, after the new user id is saved.
     */
    void updateStatus();
}
