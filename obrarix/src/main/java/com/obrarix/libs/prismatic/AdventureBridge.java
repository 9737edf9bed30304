package com.obrarix.libs.prismatic;

/**
 * Bridge to Adventure-based colorizing and stripping.
 */
interface AdventureBridge {

    /** @return {@code true} if the text contains markup */
    boolean hasMarkup(String text);

    /**
     * Converts the text to legacy §-formatted text.
     *
     * @param text the input text
     */
    String colorizeLegacy(String text, boolean compatible);

    /** Strips MiniMessage markup from the text */
    String stripMiniMessage(String text);

}
