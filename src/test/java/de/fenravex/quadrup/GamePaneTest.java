/*
 * Tests GamePane's game rules on a 20 by 10 board. It changes GameControl properties and cell
 * images on the FX thread, then polls until the game reacts. Filled cells get BACKGROUND_IMAGE and
 * empty cells the image of a fresh top-row cell, so counts and positions are read from the cell
 * images. Fixed seeds fix the first brick, and the status and comparison tests need no running
 * game.
 */
package de.fenravex.quadrup;

import static de.fenravex.quadrup.GamePane.BACKGROUND_IMAGE;
import static de.fenravex.quadrup.GamePane.CELL_DIM;
import static de.fenravex.quadrup.GamePane.GameStatus.paused;
import static de.fenravex.quadrup.GamePane.GameStatus.running;
import static de.fenravex.quadrup.GamePane.GameStatus.stopped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import de.fenravex.quadrup.GamePane.Bricks;
import de.fenravex.quadrup.GamePane.GameControl;
import de.fenravex.quadrup.GamePane.GameOver;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

class GamePaneTest {

	private static final long I_BRICK_FIRST = 4; // with bombs off, this seed's first brick is the I brick
	private static final long BOMB_FIRST = 2991; // with bombs on, this seed's first brick is a bomb

	/**
	 * Each test builds its own pane, 20 rows by 10 columns, on the FX thread.
	 */
	private final GamePane pane = Fx.call(() -> new GamePane(20, 10));
	private final GameControl game = pane.gameControl;

	private ImageView cell(int row, int col) {
		return (ImageView) pane.cell(row, col);
	}

	private Image image(int row, int col) {
		return cell(row, col).getImage();
	}

	/** starts a game without bombs and fills the given bottom rows, the one brick that then falls completes them */
	private void startWithFullRows(int fullRows, int linesBefore) {
		Fx.run(() -> {
			game.bombs.set(false);
			game.startGame(1);
			// The bottom six rows are rewritten: the lowest fullRows are filled and the rest
			// emptied. With 20 rows and fullRows 4, rows 16 to 19 are filled and rows 14 and 15
			// are empty, and the next line places the marker at row 15, column 0.
			IntStream.range(0, pane.cols).forEach(col -> IntStream.range(pane.rows - 6, pane.rows).forEach(row ->
				cell(row, col).setImage(row >= pane.rows - fullRows ? BACKGROUND_IMAGE : image(0, col))));
			cell(pane.rows - fullRows - 1, 0).setImage(BACKGROUND_IMAGE); // a marker above the full rows
			// Seeding lines[0] makes the line total start at linesBefore: 9 before plus 4 gives
			// the 13 checked below.
			game.lines[0].set(linesBefore);
		});
		Fx.await("a falling brick", 8, () -> Fx.falling(pane) != null);
		// Fast drop is switched on only once a brick is falling.
		Fx.run(() -> game.fastDrop.set(true));
	}

	@Test
	void fullRowsAreRemovedScoredByLevelAndHeightAndTenLinesRaiseTheLevel() {
		Fx.run(() -> {
			// Start level 3 and height 6 both feed into the score.
			game.startLevel.set(3);
			game.height.set(6);
		});
		startWithFullRows(4, 9);
		Fx.await("a quadrup", 5, () -> game.lines[3].get() == 1);
		// A quadrup at start level 3 and height 6 scores 1000 × 3 × (6 + 6) / 6 = 6000, and 4 more
		// points make 6004.
		assertEquals(4 + 1000 * 3 * (6 + 6) / 6, game.points.get());
		// 9 lines before plus 4 gives 13, and passing ten lines raises the level from 3 to 4.
		assertEquals(13, game.totalLines.get());
		assertEquals(4, game.level.get());
		assertEquals("Quadrup", Fx.call(() -> ((Text) pane.lookup("#messagePane0")).getText()));
		// the rows above move down into the place of the removed ones
		Image space = Fx.call(() -> image(0, 0));
		// The marker from row 15 must land in row 19, four rows down, while row 15 now holds an
		// empty cell.
		Fx.await("the rows moved down", 3, () -> image(19, 0) == BACKGROUND_IMAGE && image(15, 0) == space);
		// Rows 16 and 17 take what rows 12 and 13 held, which the helper left empty.
		assertTrue(Fx.call(() -> IntStream.range(0, pane.cols).allMatch(col -> image(16, col) == space && image(17, col) == space)));
	}

	@Test
	void reachingTheLinesEndsTheGameWithoutALevelStep() {
		// A limit of 10 lines with 9 already counted makes the single completed line end the game.
		Fx.run(() -> game.maxLines.set(10));
		startWithFullRows(1, 9);
		Fx.await("the game over", 5, () -> game.gameOver.get() != null);
		assertEquals(GameOver.Status.maxLinesReached, game.gameOver.get().status);
		assertEquals(stopped, game.status.get());
		// The level stays at 1 even though the line total reaches 10.
		assertEquals(1, game.level.get());
		// One line adds 100 here, against 1000 for the quadrup above, plus the same 4.
		assertEquals(4 + 100, game.points.get());
		assertEquals("You got it!", Fx.call(() -> Fx.message(pane)));
	}

	@Test
	void aBombBlastsMoreCellsThanFourRowsHoldAndTheGameGoesOn() throws Exception {
		Fx.run(() -> {
			game.startGame(BOMB_FIRST);
			// full from row 5 down, but for a shaft down to row 9 in the column where the bomb falls
			IntStream.range(5 * pane.cols, pane.rows * pane.cols).filter(i -> i >= 10 * pane.cols || i % pane.cols != 4)
				.forEach(i -> cell(i / pane.cols, i % pane.cols).setImage(BACKGROUND_IMAGE));
		});
		// The pane's private random is reseeded after startGame, so the blast draws from seed 57
		// while the bomb already chosen stays.
		Field random = GamePane.class.getDeclaredField("random");
		random.setAccessible(true);
		((Random) random.get(pane)).setSeed(57); // the blast then takes 47 cells
		Bricks bomb = game.currBricks.get();
		// The current brick must be a bomb before it starts to fall.
		assertTrue(bomb.isBomb);
		Fx.await("the bomb", 8, () -> Fx.falling(pane) != null);
		Fx.run(() -> game.fastDrop.set(true));
		// A new current brick means the bomb has landed and blasted.
		Fx.await("the brick after the bomb", 8, () -> game.currBricks.get() != bomb);
		Image space = Fx.call(() -> image(0, 0));
		// The expected empty cells are the 5 × 10 of rows 0 to 4, 4 more and the 47 blasted: 101
		// in all.
		assertEquals(5 * pane.cols + 4 + 47, Fx.call(() -> IntStream.range(0, pane.rows * pane.cols)
			.filter(i -> image(i / pane.cols, i % pane.cols) == space).count()));
		Fx.run(() -> game.status.set(stopped)); // the rows below the blast are still full, more than one brick can fill
	}

	@Test
	void theTimeLimitEndsTheGame() {
		Fx.run(() -> {
			// A limit of 1 ends the game when elapsed time shows 1:00, and the 75-second wait
			// leaves some margin.
			game.timeLimit.set(1);
			game.startGame(1);
		});
		Fx.await("the time limit", 75, () -> game.gameOver.get() != null);
		assertEquals(GameOver.Status.timeOver, game.gameOver.get().status);
		assertEquals("1:00", game.elapsedTime.get());
		assertEquals("Time over!", Fx.call(() -> Fx.message(pane)));
	}

	@Test
	void theWallsStopMovesAndRotations() {
		Fx.run(() -> {
			game.bombs.set(false);
			game.startGame(I_BRICK_FIRST);
		});
		Fx.await("a falling brick", 8, () -> Fx.falling(pane) != null);
		// For each wall, -1 for left and 1 for right, the brick is rotated once per pass over four
		// passes. After each rotation it is moved cols times toward the wall, enough to reach it
		// from anywhere on the board.
		for (int wall : new int[] { -1, 1 }) {
			for (int rotation = 0; rotation < 4; rotation++) {
				Fx.run(() -> {
					pane.rotate(1);
					IntStream.range(0, pane.cols).forEach(i -> pane.move(wall));
				});
				int[] cols = Fx.call(() -> {
					Bricks bricks = Fx.falling(pane);
					// A cell counts as filled when its image is the brick's image. Its board
					// column is the brick's x offset in cells plus its index modulo dim.
					int offset = (int) bricks.getTranslateX() / CELL_DIM;
					return IntStream.range(0, bricks.dim * bricks.dim)
						.filter(i -> ((ImageView) bricks.getChildren().get(i)).getImage() == bricks.image)
						.map(i -> offset + i % bricks.dim).toArray();
				});
				// The leftmost filled column must be 0, or the rightmost must be cols - 1: the
				// brick touches the wall and never leaves the board.
				assertEquals(wall < 0 ? 0 : pane.cols - 1, wall < 0 ? IntStream.of(cols).min().getAsInt() : IntStream.of(cols).max().getAsInt());
			}
		}
	}

	@Test
	void aStoppedGameStaysStoppedAndBreakTogglesARunningOne() {
		// stopped ignores a pause request and a change to paused. A running game toggles with
		// paused, and changeTo(running) leaves stopped.
		assertEquals(stopped, stopped.changeTo(paused));
		assertEquals(stopped, stopped.triggerPause());
		assertEquals(paused, running.triggerPause());
		assertEquals(running, paused.triggerPause());
		assertEquals(stopped, paused.changeTo(stopped));
		assertEquals(running, stopped.changeTo(running));
	}

	@Test
	void theGameOverRanksTheStatusFirstThenThePoints() {
		GameOver interrupted = new GameOver(GameOver.Status.interruptedByOpponent, 100);
		// Status ranks first: interruptedByOpponent with 100 points beats crammed and timeOver
		// with 9000, but loses to maxLinesReached with 0. Points decide only within one status,
		// and any result ranks above null.
		assertTrue(interrupted.compareTo(new GameOver(GameOver.Status.crammed, 9_000)) > 0);
		assertTrue(interrupted.compareTo(new GameOver(GameOver.Status.timeOver, 9_000)) > 0);
		assertTrue(interrupted.compareTo(new GameOver(GameOver.Status.maxLinesReached, 0)) < 0);
		assertTrue(new GameOver(GameOver.Status.timeOver, 200).compareTo(new GameOver(GameOver.Status.timeOver, 100)) > 0);
		assertTrue(interrupted.compareTo(null) > 0);
	}
}
