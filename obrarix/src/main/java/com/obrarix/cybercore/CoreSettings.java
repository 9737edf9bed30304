package com.obrarix.cybercore;

import lombok.Getter;
import lombok.Setter;

/**
 * How the boot log looks: the colour code (as in "&e") and the logo lines printed at load start.
 */
@Getter @Setter
public class CoreSettings {
    private char bootColor = 'f';
    private String[] bootLogo = new String[0];

    public void setBootLogo(String... bootLogo) {
        this.bootLogo = bootLogo;
    }
}
