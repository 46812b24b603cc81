/*
 * Drives the mod menu's config screen with mouse events sent straight to the screen, the way a
 * player would use it, then checks what Done writes to the two properties files and what a fresh
 * load reads back. The static helpers find widgets by type, and by exact label, among the screen's
 * children, and click a widget ten pixels below its top at its horizontal middle. They are public,
 * so other screen tests can reuse them. The test deletes both files and loads first, so every
 * value starts from what load makes of missing files.
 */
package dev.pritavan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.fabric.client.StreamsModMenu;
import dev.pritavan.platform.TestPlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;

public class StreamsConfigScreenTest {

    /** The screen's widgets of a kind, in the order it laid them out. */
    public static <T> List<T> all(Screen screen, Class<T> type) {
        // Keeps only instances of the given type, in the order of children(), and casts them so
        // callers get typed widgets.
        return screen.children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Matches the text the widget shows now, so a toggle is found by its current state (such as
     * "ON"), not by its setting's name. A missing label throws an AssertionError that names it.
     */
    public static <T extends AbstractWidget> T widget(Screen screen, Class<T> type, String label) {
        return all(screen, type).stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label));
    }

    /** A left click at the widget's middle, given to the screen as the mouse gives it. */
    public static void click(Screen screen, AbstractWidget widget) {
        // Ten pixels down lands inside a widget of the usual height; button 0 is the left mouse
        // button.
        screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2, widget.getY() + 10, new MouseButtonInfo(0, 0)), false);
    }

    @Test
    void modMenusScreenSavesWhatItsTabsTogglesSlidersResetAndDoneDo() throws Exception {
        // Both files go first, so neither this test's earlier runs nor other tests leave values
        // behind.
        Path dir = TestPlatform.configDirectory();
        Files.deleteIfExists(dir.resolve("pritavan.properties"));
        Files.deleteIfExists(dir.resolve("pritavan-client.properties"));
        StreamsSettings.load();
        Minecraft mc = new Minecraft();
        // With a null parent, closing the screen leaves mc.screen null, which the assertion after
        // Done relies on.
        Screen screen = new StreamsModMenu().getModConfigScreenFactory().create(null);
        mc.setScreen(screen);

        // The sliders' indexes below count only the widgets of the tab that is open, so Effects
        // must be chosen first.
        click(screen, widget(screen, Button.class, "Effects"));
        // Water sound volume: a click on the middle leaves it at 100%, a drag to the right end makes it 200%.
        AbstractSliderButton volume = all(screen, AbstractSliderButton.class).get(0);
        click(screen, volume);
        screen.mouseDragged(new MouseButtonEvent(volume.getX() + volume.getWidth(), volume.getY() + 10, new MouseButtonInfo(0, 0)), 80, 0);
        click(screen, widget(screen, CycleButton.class, "ON"));
        // A middle click on the spray-size slider changes it; the Reset on its row is expected to
        // undo this, so the reload reads 1.0.
        click(screen, all(screen, AbstractSliderButton.class).get(1));
        // Another tab and back lays the changed rows out with their Reset; the spray size's puts it back.
        click(screen, widget(screen, Button.class, "Other"));
        click(screen, widget(screen, Button.class, "Effects"));
        // The row's y is read again after the switch back, since the tab is laid out anew; Reset
        // is the first button at that height.
        int sprayRow = all(screen, AbstractSliderButton.class).get(1).getY();
        click(screen, all(screen, Button.class).stream().filter(b -> b.getY() == sprayRow).findFirst().orElseThrow());
        // The search is filled before the mob list box is looked up by its label.
        widget(screen, EditBox.class, "Search").setValue("never drift");
        widget(screen, EditBox.class, "Mobs that never drift").setValue("minecraft:cow");
        click(screen, widget(screen, Button.class, "Done"));

        assertNull(mc.screen);
        String client = Files.readString(dir.resolve("pritavan-client.properties"));
        // The three checks share one assertion, so a failure shows all three results at once.
        assertEquals(List.of(true, true, true), List.of(client.contains("waterAmbience=2.0"), client.contains("streamDebris=false"),
                Files.readString(dir.resolve("pritavan.properties")).contains("mobsHoldInCurrent=minecraft:cow")));
        // A second load reads only the files on disk, so these values prove the save and not the
        // in-memory state.
        StreamsSettings.load();
        assertEquals(List.of(2.0, false, 1.0, "minecraft:cow"), List.of(StreamsSettings.waterAmbience(), StreamsSettings.streamDebris(),
                StreamsSettings.particleSize(), StreamsSettings.mobsHoldInCurrent()));
    }
}
