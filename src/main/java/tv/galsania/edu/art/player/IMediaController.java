package tv.galsania.edu.art.player;

import android.view.View;

/**
 * Controller contract with the same methods as android.widget.MediaController, driven by its
 * MediaPlayerControl, so either controller can be used against the same player interface.
 */
public interface IMediaController {

    /**
     * Set the MediaPlayerControl for the controller to talk to.
     */
    void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player);

    /**
    * Set the view that acts as the anchor for the control view.
    * This can for example be a VideoView, or your Activity's main view.
    * @param view The view to which to anchor the controller when it is visible.
    */
    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     * @param timeout The timeout in milliseconds. Use 0 to show
     * the controller until hide() is called.
     */
    void show(int timeout);

    /**
     * Show the controller on screen.
     */
    void show();

    /**
     * @return whether the controller is currently visible
     */
    boolean isShowing();

    /**
     * Remove the controller from the screen.
     */
    public void hide();

    /**
     * Show a specified view if this is the first time this method is called,
     * otherwise hide/show the media controller. This will set the anchor view
     * internally to the show once view.
     *
     * @param view the view to show
     */
    void showOnce(View view);
}
