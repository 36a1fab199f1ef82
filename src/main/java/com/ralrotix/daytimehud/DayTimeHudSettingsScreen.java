/*
 * Settings screen that hands each frame's drawing to DayTimeHudClient, closes itself when the
 * client reports a close request, and notifies the client on every close.
 */
package com.ralrotix.daytimehud;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class DayTimeHudSettingsScreen extends class_437 {
    public DayTimeHudSettingsScreen() {
        super(class_2561.method_30163("DayTimeHUD"));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        DayTimeHudClient.renderSettingsScreen(graphics, mouseX, mouseY, delta);
        // Polled after drawing, so a request raised during this frame's render closes the screen
        // in the same frame.
        if (DayTimeHudClient.consumeSettingsCloseRequest()) {
            this.method_25419();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        DayTimeHudClient.onSettingsClosed();
        super.method_25419();
    }
}
