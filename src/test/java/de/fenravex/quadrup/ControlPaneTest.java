/*
 * Drives ControlPane instances the way a player would, pressing keys on the FX thread through Fx
 * and reading labels and the board message back from the scene graph. Each test starts from a
 * setup view whose Level shows 1. The two-player tests build a second pane, connect it by entering
 * the first pane's code, and disconnect both in a finally block. Waits poll against deadlines
 * because key effects and network replies arrive asynchronously.
 */
package de.fenravex.quadrup;

import static javafx.scene.input.KeyCode.B;
import static javafx.scene.input.KeyCode.C;
import static javafx.scene.input.KeyCode.D;
import static javafx.scene.input.KeyCode.DOWN;
import static javafx.scene.input.KeyCode.ENTER;
import static javafx.scene.input.KeyCode.G;
import static javafx.scene.input.KeyCode.LEFT;
import static javafx.scene.input.KeyCode.RIGHT;
import static javafx.scene.input.KeyCode.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

import de.fenravex.quadrup.GamePane.Bricks;
import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.text.Text;

class ControlPaneTest {

	/**
	 * Each test gets a fresh pane, built and awaited by setupView before the test body runs.
	 */
	private final ControlPane pane = setupView();

	private static ControlPane setupView() {
		// The pane is built on the FX thread, and waiting for Level 1 makes sure the setup view is
		// in place before any key is sent.
		ControlPane pane = Fx.call(ControlPane::new);
		Fx.await("the setup view", 5, () -> "1".equals(Fx.shown(pane, "Level")));
		return pane;
	}

	private static void setHeight12(ControlPane pane) {
		// Two DOWNs move the selection from Level past Lines to Height, and four RIGHTs then raise
		// it to the 12 that callers wait for.
		Fx.key(pane, DOWN);
		Fx.key(pane, DOWN);
		for (int i = 0; i < 4; i++) {
			Fx.key(pane, RIGHT);
		}
	}

	/** presses Down (fast drop) again and again until the message shows */
	private static void dropUntil(ControlPane pane, ControlPane messageOn, String message) {
		// The loop gives up after 40 seconds. messageOn may be the other player's pane, so drops
		// on one board can be checked by the message shown on the other.
		long end = System.nanoTime() + 40_000_000_000L;
		while (!message.equals(Fx.call(() -> Fx.message(messageOn)))) {
			if (System.nanoTime() > end) {
				fail("no " + message);
			}
			Fx.key(pane, DOWN);
			Fx.sleep(100);
		}
	}

	private static String code(ControlPane pane) {
		Fx.key(pane, C);
		// Pressing C brings up the code, and the wait ends once the text is hex digits and y
		// separators with an optional x suffix.
		Fx.await("the code", 10, () -> codeText(pane).getText().matches("[0-9a-fy]+(x[0-9a-f]+)?"));
		return Fx.call(() -> codeText(pane).getText());
	}

	/** other enters the code of pane */
	private static void connect(ControlPane pane, ControlPane other) {
		String code = code(pane);
		// C is pressed on other as well before its field takes pane's code. The wait then needs
		// Connected on both boards.
		code(other);
		Fx.run(() -> codeField(other).setText(code));
		Fx.key(codeField(other), ENTER);
		Fx.await("Connected on both", 10, () -> "Connected".equals(Fx.message(pane)) && "Connected".equals(Fx.message(other)));
	}

	private static Text codeText(ControlPane pane) {
		// The code text is the second child of the field's parent, so this helper depends on that
		// layout order.
		return (Text) codeField(pane).getParent().getChildrenUnmodifiable().get(1);
	}

	private static TextField codeField(ControlPane pane) {
		// The first TextField in scene-graph order is taken as the code field.
		return Fx.all(pane, TextField.class).get(0);
	}

	@Test
	void keysMoveBetweenSelectorsAndChangeTheirValues() {
		// RIGHT on the first selector raises Level from 1 to 2.
		Fx.key(pane, RIGHT);
		Fx.await("Level 2", 2, () -> "2".equals(Fx.shown(pane, "Level")));
		// DOWN moves to Lines, whose first RIGHT shows 5.
		Fx.key(pane, DOWN);
		Fx.key(pane, RIGHT);
		Fx.await("Lines 5", 2, () -> "5".equals(Fx.shown(pane, "Lines")));
		// Two UPs from Lines pass Level and wrap round to Music, whose first RIGHT shows Type A.
		Fx.key(pane, UP);
		Fx.key(pane, UP);
		Fx.key(pane, RIGHT);
		Fx.await("Music Type A", 2, () -> "Type A".equals(Fx.shown(pane, "Music")));
		// Two LEFTs from Type A end at Type E, so the music values wrap past the first one.
		Fx.key(pane, LEFT);
		Fx.key(pane, LEFT);
		Fx.await("Music Type E", 2, () -> "Type E".equals(Fx.shown(pane, "Music")));
		// The Music changes leave Level at the 2 set at the start.
		assertEquals("2", Fx.call(() -> Fx.shown(pane, "Level")));
	}

	@Test
	void gStartsAGameWhoseBricksFallUntilItIsCrammed() {
		setHeight12(pane);
		Fx.await("Height 12", 2, () -> "12".equals(Fx.shown(pane, "Height")));
		Fx.key(pane, G);
		// Bricks showing 0 marks that the game view has replaced the setup view.
		Fx.await("the game view", 3, () -> "0".equals(Fx.shown(pane, "Bricks")));
		dropUntil(pane, pane, "Game over!");
		// By game over more than one brick must have been counted, and some points earned.
		Fx.await("the bricks counted", 2, () -> Integer.parseInt(Fx.shown(pane, "Bricks")) > 1);
		assertTrue(Integer.parseInt(Fx.call(() -> Fx.shown(pane, "Points"))) > 0);
	}

	@Test
	void bPausesAndResumesAndCReturnsToTheSetupView() {
		Fx.key(pane, G);
		Fx.await("a falling brick", 8, () -> Fx.falling(pane) != null);
		Fx.key(pane, B);
		// B shows Break at once, within the same key task.
		assertEquals("Break", Fx.call(() -> Fx.message(pane)));
		double y = Fx.call(() -> Fx.falling(pane).getTranslateY());
		Fx.sleep(300);
		// The brick's y position stays the same over 300 ms of pause.
		assertEquals(y, Fx.call(() -> Fx.falling(pane).getTranslateY()));
		Fx.key(pane, B);
		// A second B clears the message, and the brick moves lower again.
		Fx.await("the brick falling again", 2, () -> Fx.message(pane) == null && Fx.falling(pane).getTranslateY() > y);
		Fx.key(pane, C);
		// C during a game shows Cancelled and then returns to the setup view.
		assertEquals("Cancelled", Fx.call(() -> Fx.message(pane)));
		Fx.await("the setup view", 2, () -> "1".equals(Fx.shown(pane, "Level")));
	}

	@Test
	void cancelBeforeTheFirstBrickShowsNotStarted() {
		Fx.key(pane, G);
		Fx.await("the game view", 3, () -> "0".equals(Fx.shown(pane, "Bricks")));
		Fx.key(pane, C);
		// Cancelling while Bricks still shows 0 gives Not started instead of Cancelled.
		assertEquals("Not started", Fx.call(() -> Fx.message(pane)));
		Fx.await("the setup view", 2, () -> "1".equals(Fx.shown(pane, "Level")));
		Fx.sleep(5_000); // the countdown stops: no brick comes
		// Five seconds later there is still no brick on the board.
		assertEquals(null, Fx.call(() -> Fx.falling(pane)));
	}

	@Test
	void twoPlayersConnectByTheirCodesAndPlayTogether() {
		ControlPane other = setupView();
		try {
			connect(pane, other);

			// a setup change and a start on one reach the other, with the same bricks
			setHeight12(pane);
			// The height set on pane must show up on other.
			Fx.await("Height 12 on the other", 3, () -> "12".equals(Fx.shown(other, "Height")));
			Fx.key(pane, G);
			Fx.await("a brick on both", 10, () -> Fx.falling(pane) != null && Fx.falling(other) != null);
			// The images of every Bricks node on each board are compared in scene order, so both
			// players must see the same bricks.
			List<Image> bricks = Fx.call(() -> Fx.all(pane, Bricks.class).stream().map(b -> b.image).collect(Collectors.toList()));
			assertEquals(bricks, Fx.call(() -> Fx.all(other, Bricks.class).stream().map(b -> b.image).collect(Collectors.toList())));

			// cancel acts on both
			Fx.key(pane, C);
			// A cancel on pane must show Cancelled on other and bring both back to setup with
			// height 12 kept.
			Fx.await("Cancelled on the other", 3, () -> "Cancelled".equals(Fx.message(other)));
			Fx.await("the setup view on both", 3, () -> "12".equals(Fx.shown(pane, "Height")) && "12".equals(Fx.shown(other, "Height")));

			// the one crammed loses, the other is interrupted and wins
			Fx.key(other, G);
			// This time other starts the game, and both boards must get a brick.
			Fx.await("a brick on both", 10, () -> Fx.falling(pane) != null && Fx.falling(other) != null);
			// Only pane is dropped on, so it gets crammed. other must show You win! while pane
			// shows You lost!.
			dropUntil(pane, other, "You win!");
			Fx.await("You lost!", 3, () -> "You lost!".equals(Fx.message(pane)));

			Fx.key(pane, C);
			Fx.await("the setup view", 3, () -> "12".equals(Fx.shown(pane, "Height")));
			// After C returns pane to setup, D must detach both panes.
			Fx.key(pane, D);
			Fx.await("Detached on both", 5, () -> "Detached".equals(Fx.message(pane)) && "Detached".equals(Fx.message(other)));
		} finally {
			pane.disconnect();
			other.disconnect();
		}
	}

	@Test
	@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
	void setupChangesOnBothAtOnceLockNeither() {
		ControlPane other = setupView();
		try {
			connect(pane, other);
			// All 200 presses run in one FX task, alternating between the panes, so both send
			// setup changes before either handles the other's. The separate-thread timeout fails
			// the test instead of letting a lock-up hang the run.
			Fx.run(() -> {
				for (int i = 0; i < 100; i++) {
					Fx.press(pane, RIGHT);
					Fx.press(other, RIGHT);
				}
			});
			// A detach that reaches both panes shows neither of them is stuck.
			Fx.key(pane, D);
			Fx.await("Detached on both", 5, () -> "Detached".equals(Fx.message(pane)) && "Detached".equals(Fx.message(other)));
		} finally {
			pane.disconnect();
			other.disconnect();
		}
	}

	@Test
	void aWrongCodeShowsFailureAndAnEmptyFieldClosesThePane() {
		TextField field = Fx.call(() -> codeField(pane));
		List<Boolean> onFxThread = Collections.synchronizedList(new ArrayList<>());
		Fx.run(() -> {
			// Each listener records whether a change to the field's visibility or text happened on
			// the FX thread.
			field.visibleProperty().addListener(visible -> onFxThread.add(Platform.isFxApplicationThread()));
			field.textProperty().addListener(text -> onFxThread.add(Platform.isFxApplicationThread()));
		});
		code(pane);
		// zz does not match the pattern that code() waits for, so the connect attempt must fail
		// and put failure into the field.
		Fx.run(() -> field.setText("zz"));
		Fx.key(field, ENTER);
		Fx.await("failure", 5, () -> "failure".equals(field.getText()));
		// Every recorded change must have run on the FX thread.
		assertEquals(List.of(), onFxThread.stream().filter(onFx -> !onFx).collect(Collectors.toList()), "changes off the FX thread");
		// An empty field confirmed with ENTER hides the field's parent.
		Fx.run(() -> field.setText(""));
		Fx.key(field, ENTER);
		Fx.await("the pane closed", 2, () -> !field.getParent().isVisible());
	}
}
