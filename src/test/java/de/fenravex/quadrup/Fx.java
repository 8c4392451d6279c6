package de.fenravex.quadrup;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

/**
 * Test helper: starts the JavaFX toolkit once, runs work on its thread, presses keys and reads what a player sees.
 */
final class Fx {
	static {
		// startup throws IllegalStateException when the toolkit already runs.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Without this, hiding the last window would end the toolkit for the tests that follow.
		Platform.setImplicitExit(false);
	}

	/**
	 * Must not be called on the FX thread: the task would queue behind the running one and time
	 * out after 10 s. Failures and timeouts become an AssertionError.
	 */
	static <T> T call(Callable<T> work) {
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		try {
			return task.get(10, TimeUnit.SECONDS);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	static void run(Runnable work) {
		call(() -> {
			work.run();
			return null;
		});
	}

	static void await(String what, double seconds, BooleanSupplier condition) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		// The condition is read on the FX thread, polling every 50 ms. It fails only after a false
		// check past the deadline.
		while (!call(condition::getAsBoolean)) {
			if (System.nanoTime() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	static void key(Node target, KeyCode code) {
		run(() -> press(target, code));
	}

	/** on the FX thread */
	static void press(Node target, KeyCode code) {
		// The event is fired straight at the target, so no focus is needed.
		Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
	}

	/** all nodes of a type below root, in the order of the scene graph */
	static <T> List<T> all(Node root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Parent) {
			((Parent) root).getChildrenUnmodifiable().forEach(child -> found.addAll(all(child, type)));
		}
		return found;
	}

	/** the brick that falls on the board of a GamePane or of the ControlPane around it, or null */
	static GamePane.Bricks falling(Node root) {
		// Takes the first GamePane found, which for a ControlPane is the board inside it.
		return all(root, GamePane.class).get(0).getChildren().stream().filter(node -> node instanceof GamePane.Bricks)
			.map(node -> (GamePane.Bricks) node).findFirst().orElse(null);
	}

	/** the value shown beside a label ("Level", "Bricks", ...) in the view that is in place, or null */
	static String shown(Node root, String label) {
		// A row is an AnchorPane with exactly two children, a Text label first.
		return all(root, AnchorPane.class).stream().map(Parent::getChildrenUnmodifiable)
			.filter(row -> row.size() == 2 && row.get(0) instanceof Text && label.equals(((Text) row.get(0)).getText()))
			.map(row -> ((Text) row.get(1)).getText()).findFirst().orElse(null);
	}

	/** the big message on the board, or null when none is shown */
	static String message(Node root) {
		// Fails if the node holds no "#messagePane0" Text.
		Text message = (Text) root.lookup("#messagePane0");
		return message.isVisible() ? message.getText() : null;
	}
}
