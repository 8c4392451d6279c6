/*
 * Starts the whole application on a new stage and checks its title, icon, label, intro message and
 * setup defaults. It then checks that every music choice in GamePane.MUSIC_SOUNDS resolves to a
 * Sound that can be played and stopped.
 */
package de.fenravex.quadrup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.fenravex.quadrup.Main.Sound;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.text.Text;
import javafx.stage.Stage;

class MainTest {

	@Test
	void startShowsTheGridTheIntroAndThenTheSetupView() {
		// Monocle enters full screen through the focused window: a window shown first has the focus
		Stage focused = Fx.call(() -> {
			Stage window = new Stage();
			window.setScene(new Scene(new Group()));
			window.show();
			return window;
		});
		Stage stage = Fx.call(() -> {
			Stage primaryStage = new Stage();
			// Main.start is called on the FX thread with a new Stage.
			new Main().start(primaryStage);
			return primaryStage;
		});
		try {
			ControlPane pane = Fx.call(() -> Fx.all(stage.getScene().getRoot(), ControlPane.class).get(0));
			assertEquals("Quadrup", stage.getTitle());
			assertFalse(stage.getIcons().isEmpty());
			assertEquals("(c) 2016 by Sample Studio", Fx.call(() -> Fx.all(stage.getScene().getRoot(), Label.class).get(0).getText()));
			// The board first shows the Quadrup message, and Music showing Off then marks the
			// setup view.
			assertEquals("Quadrup", Fx.call(() -> ((Text) pane.lookup("#messagePane0")).getText()));
			Fx.await("the setup view", 5, () -> "Off".equals(Fx.shown(pane, "Music")));
			// The default values are read in selector order, from Level down to Music.
			assertEquals(List.of("1", "Unbounded", "0", "None", "On", "Off"), Fx.call(() -> List.of("Level", "Lines", "Height",
				"Time limit", "Bombs", "Music").stream().map(label -> Fx.shown(pane, label)).collect(Collectors.toList())));
		} finally {
			// Both windows are hidden even when an assertion fails.
			Fx.run(() -> {
				stage.hide();
				focused.hide();
			});
		}
	}

	@Test
	void eachMusicChoiceResolvesToItsTune() {
		for (Sound.MusicDef music : GamePane.MUSIC_SOUNDS) {
			Sound sound = Fx.call(() -> Sound.music(music));
			// A null path must give Sound.NONE and any other path a different sound. Each sound is
			// played and stopped on the FX thread.
			assertEquals(music.path == null, sound == Sound.NONE, music.name);
			Fx.run(() -> {
				sound.play();
				sound.stop();
			});
		}
	}
}
