package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

/**
 * A page of the tutorial. In first-run mode the tutorial's Next button shows the page's text and asks the page
 * whether, and when, the tutorial moves on.
 */
public interface AlexaAutoTutorialFragment {

    /**
     * @return the text the Next button shows while this page is current.
     */
    String getNextButtonText();

    /**
     * Called when the user asks to go on from this page. The page runs {@code onComplete} when it is ready to let
     * the tutorial move on: at once, later (for example after a permission result), or never.
     *
     * @param onComplete moves the tutorial to the next page.
     */
    void onNextAction(Runnable onComplete);
}
