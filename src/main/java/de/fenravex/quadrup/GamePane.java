/*
 * Runs a falling-block puzzle board as a JavaFX StackPane: a grid of Cell image views holds landed
 * blocks, the falling Bricks piece is layered with it, and Explosion views and two message texts
 * sit on top of the grid. GameControl holds the observable game state (score, cleared-line counts,
 * level, status) and reacts to status changes. startGame seeds the piece generator, fills the
 * start rows and runs a ready-steady-go countdown before calling playBricks. Each landing either
 * fires a bomb, clears full rows with scoring and row shifting, or ends the game, and then the
 * next piece is spawned. Timer measures play time without pauses and ends the game when the minute
 * limit is reached.
 */
package de.fenravex.quadrup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.IntStream;

import de.fenravex.quadrup.Main.AnimationUtils;
import de.fenravex.quadrup.Main.Counter;
import de.fenravex.quadrup.Main.Sound;
import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

public class GamePane extends StackPane {

	/**
	 * Result of a finished game, ordered first by status in enum declaration order and then by
	 * points, so with equal status the higher score is greater.
	 */
	public static class GameOver implements Comparable<GameOver> {

		public static enum Status {
			crammed, timeOver, interruptedByOpponent, maxLinesReached
		}

		public final Status status;
		public final int points;

		public GameOver(Status status, int points) {
			this.status = status;
			this.points = points;
		}

		@Override
		public int compareTo(GameOver other) {
			// A missing opponent result ranks below any result.
			if (other == null) {
				return 1;
			}
			// Example: timeOver ranks above crammed whatever the points, because status is
			// compared before points.
			if (status != other.status) {
				return status.compareTo(other.status);
			}
			return points - other.points;
		}
	}

	public static enum GameStatus {

		stopped, paused, running;

		public boolean isRunning() {
			if (this == running) {
				return true;
			}
			return false;
		}

		public boolean isStopped() {
			if (this == stopped) {
				return true;
			}
			return false;
		}

		public boolean isPaused() {
			if (this == paused) {
				return true;
			}
			return false;
		}

		/**
		 * On a stopped game this asks for paused, which changeTo refuses, so the game stays
		 * stopped.
		 */
		public GameStatus triggerPause() {
			return changeTo(isPaused() ? running : paused);
		}

		public GameStatus changeTo(GameStatus status) {
			// a stopped game cannot be paused, it stays stopped
			if (isStopped() && status.isPaused()) {
				return this;
			}
			return status;
		}
	}

	public static final Image BACKGROUND_IMAGE = Main.image("bricks/brick01.png");

	/**
	 * Blank tile of the background's size; Cell.isFree compares by identity, so a free cell must
	 * hold exactly this instance, and CELL_DIM (its height) is used as the step both across and
	 * down.
	 */
	private static final Image space = new WritableImage((int) BACKGROUND_IMAGE.getWidth(), (int) BACKGROUND_IMAGE.getHeight());
	public static final int CELL_DIM = (int) space.getHeight();
	public static final int MAX_LEVEL = 12;
	/**
	 * Base points for clearing one to four rows at once, indexed by row count minus one.
	 */
	private static final int[] pointsForLines = new int[] { 100, 200, 400, 1000 };
	/**
	 * At level 1 the speed factor is 2, so 2 × 0.00000003 × 1,000,000,000 ns gives 60 pixels per
	 * second.
	 */
	private static final double pixelsPerNanosecond = .00000003d;

	/**
	 * Keeps its own row and column so that cells collected by the bomb spread can be handed to
	 * explosions.
	 */
	private static class Cell extends ImageView {

		public final int row;
		public final int col;

		public Cell(Image image, int row, int col) {
			super(image);
			this.row = row;
			this.col = col;
		}

		public boolean isFree() {
			if (getImage() == space) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Plays the explosion frames over one cell and clears that cell halfway through, while the
	 * cell is hidden under the animation.
	 */
	private class Explosion extends ImageView {

		public final IntegerProperty progressProperty = new SimpleIntegerProperty(0);
		public final IntegerProperty colProperty = new SimpleIntegerProperty();
		public final IntegerProperty rowProperty = new SimpleIntegerProperty();

		public Explosion() {
			super();
			setImage(explosionImages.get(0));
			// Progress runs from 0 to 15 in one second; with 16 frames the half mark is 8, so the
			// cell is set to blank the first time progress crosses 8.
			progressProperty.addListener((observable, before, after) -> {
				setImage(explosionImages.get(after.intValue() % explosionImages.size()));
				if (before.intValue() < (explosionImages.size() / 2) && after.intValue() >= (explosionImages.size() / 2)) {
					cell(rowProperty.get(), colProperty.get()).setImage(space);
				}
			});
		}

		public void animate(int row, int col) {
			rowProperty.set(row);
			colProperty.set(col);
			progressProperty.set(0);
			setVisible(true);
			Timeline t = new Timeline();
			t.getKeyFrames().add(new KeyFrame(Duration.millis(1_000), event -> setVisible(false),
					new KeyValue(progressProperty, 15)));
			// A random start delay of up to 400 ms staggers explosions that start together.
			Main.AnimationUtils.delayed(Duration.millis(random.nextInt(400)), t).play();
		}
	}

	/**
	 * A piece shape as a square GridPane of dim × dim image views; all four rotations are
	 * precomputed once as flattened row-major boolean arrays, and each falling piece is a copy of
	 * a shared template with its own children and rotation index.
	 */
	public static class Bricks extends GridPane {

		/**
		 * The single-cell shape; isBomb is derived from dim being 1, so this is the only bomb
		 * shape.
		 */
		private static Bricks bomb = new Bricks(new boolean[][] { { true } }, Main.image("bricks/bomb.png"));
		private static final List<Bricks> instances;
		static {
			List<Bricks> instanceList = new ArrayList<>();
			int index = 1;
			// Seven shapes: 3×3 boxes, a 4×4 box for the straight piece and a 2×2 square; the
			// image file is chosen by the running index 1 to 7.
			for (boolean[][] def : new boolean[][][] { { { true, true, true }, { false, true, false }, { false, false, false } }, { { true, true, false },
					{ false, true, true }, { false, false, false } }, { { false, true, true }, { true, true, false }, { false, false, false } },
					{ { false, false, false, false }, { true, true, true, true }, { false, false, false, false }, { false, false, false, false } },
					{ { true, true, true }, { false, false, true }, { false, false, false } }, { { true, true, true }, { true, false, false },
							{ false, false, false } },
					{ { true, true }, { true, true } } }) {
				instanceList.add(new Bricks(def, Main.image("bricks/brick0" + index++ + ".png")));
			}
			instances = Collections.unmodifiableList(instanceList);
		};

		private int rInd = 0;
		private boolean[][] rotations;
		public final int dim;
		public final boolean isBomb;
		public final Image image;

		private Bricks(boolean[][] bricks, Image image) {
			dim = bricks.length;
			isBomb = dim == 1;
			this.image = image;
			// Flattened index i stands for row i / dim and column i % dim; for example with dim 3
			// and i = 1 (row 0, column 1) the 90° entry reads bricks[2][0].
			rotations = new boolean[4][dim * dim];
			for (int i = 0; i < dim * dim; i++) {
				rotations[0][i] = bricks[i / dim][i % dim]; // 0 degrees
				rotations[1][i] = bricks[dim - 1 - (i % dim)][i / dim]; // 90 degrees clockwise
				rotations[2][i] = bricks[dim - 1 - (i / dim)][dim - 1 - (i % dim)]; // 180 degrees
				rotations[3][i] = bricks[i % dim][dim - 1 - (i / dim)]; // 90 degrees counterclockwise
			}
			initChildren();
		}

		/**
		 * The copy shares the template's rotation arrays; rInd is not copied, so every copy starts
		 * at rotation 0.
		 */
		private Bricks(Bricks template) {
			dim = template.dim;
			isBomb = template.isBomb;
			image = template.image;
			rotations = template.rotations;
			initChildren();
		}

		/**
		 * Children are added row by row, so a child's index equals the flattened index that rotate
		 * uses.
		 */
		private void initChildren() {
			for (int r = 0; r < dim; r++) {
				for (int c = 0; c < dim; c++) {
					add(new ImageView(space), c, r);
				}
			}
			rotate(rInd);
		}

		/**
		 * The step is added modulo 4, so 1 turns the piece a quarter clockwise and 3 turns it a
		 * quarter counterclockwise.
		 */
		public void rotate(int rotation) {
			rInd = (rInd + rotation) % rotations.length;
			for (int i = 0; i < rotations[rInd].length; i++) {
				((ImageView) getChildren().get(i)).setImage(rotations[rInd][i] ? image : space);
			}
		}

		/**
		 * Reads a cell of the rotation that rotate(rotation) would produce without changing state,
		 * so a move or turn can be tested before it is made.
		 */
		private boolean peek(int index, int rotation) {
			return rotations[(rInd + rotation) % rotations.length][index];
		}

		/**
		 * Draws uniformly from the seven shapes, with the bomb as an eighth choice when bombs are
		 * on; using the game's seeded random makes the piece sequence repeat for the same seed and
		 * bomb setting.
		 */
		private static Bricks create(GameControl gameControl) {
			int index = gameControl.random.nextInt(instances.size() + (gameControl.bombs.get() ? 1 : 0));
			return new Bricks(index < instances.size() ? instances.get(index) : bomb);
		}
	}

	public static final List<Sound.MusicDef> MUSIC_SOUNDS = Arrays.asList(new Sound.MusicDef("Off", null, null),
			new Sound.MusicDef("Type A", "classic", Duration.ZERO), new Sound.MusicDef("Type B", "casatschok", Duration.millis(8_847)),
			new Sound.MusicDef("Type C", "oma", Duration.millis(8_348)), new Sound.MusicDef("Type D", "march", Duration.millis(4_271)),
			new Sound.MusicDef("Type E", "missmarple", Duration.millis(11_947)));

	private static final List<Image> explosionImages;
	static {
		List<Image> collector = new ArrayList<>();
		IntStream.iterate(1, num -> num + 1).limit(16).forEach(num -> collector.add(Main.image("explosion/explosion" + (num < 10 ? "0" : "") + num + ".png")));
		explosionImages = Collections.unmodifiableList(collector);
	}
	private static final Sound explosionSound = Sound.sound("explosion");
	private static final Sound startSound = Sound.sound("start");
	private static final Sound stoneSound = Sound.sound("stone");
	private static final Sound quadrupSound = Sound.sound("quadrup");
	private static final Sound canceledSound = Sound.sound("oooh");
	/**
	 * Indexed by the rating that ceremony computes; ceremony only picks indexes 1 to 4.
	 */
	private static final List<Sound> gameOverSounds = Arrays.asList(Sound.NONE, Sound.sound("bad"), Sound.sound("quadrup"), Sound.sound("good"),
			Sound.sound("very_good"));

	/**
	 * Holds the observable state of one game and drives its start, scoring, level changes and end.
	 */
	public class GameControl {

		/**
		 * Seeded anew in startGame; drives piece choice and start rows, unlike the pane's own
		 * random used for bomb spread and rising rows.
		 */
		private Random random;
		public final IntegerProperty points = new SimpleIntegerProperty();
		public final IntegerProperty[] lines = new IntegerProperty[] { new SimpleIntegerProperty(), new SimpleIntegerProperty(), new SimpleIntegerProperty(),
				new SimpleIntegerProperty() };
		/**
		 * Integer.MAX_VALUE means no line target; then the level rises every ten lines, otherwise
		 * reaching the target ends the game.
		 */
		public final IntegerProperty maxLines = new SimpleIntegerProperty(Integer.MAX_VALUE);
		public final IntegerProperty totalLines = new SimpleIntegerProperty();
		public final IntegerProperty bricksDropped = new SimpleIntegerProperty(); // excluding bombs
		public final ObjectProperty<Bricks> currBricks = new SimpleObjectProperty<>();
		public final ObjectProperty<Bricks> nextBricks = new SimpleObjectProperty<>();
		public final IntegerProperty level = new SimpleIntegerProperty();
		public final IntegerProperty startLevel = new SimpleIntegerProperty(1);
		/**
		 * Number of rows pre-filled at start; it also raises points in linesRemoved.
		 */
		public final IntegerProperty height = new SimpleIntegerProperty(0);
		public final BooleanProperty bombs = new SimpleBooleanProperty(true);

		public final ObjectProperty<Sound.MusicDef> music = new SimpleObjectProperty<>(MUSIC_SOUNDS.get(0));
		/**
		 * Limit in whole minutes; Integer.MAX_VALUE means no limit.
		 */
		public final IntegerProperty timeLimit = new SimpleIntegerProperty(Integer.MAX_VALUE);
		public final ObjectProperty<GameStatus> status = new SimpleObjectProperty<>(GameStatus.stopped);
		public final BooleanProperty rotate = new SimpleBooleanProperty();
		public final BooleanProperty fastDrop = new SimpleBooleanProperty(false);
		public final StringProperty elapsedTime = new SimpleStringProperty("");
		public final BooleanProperty opponentExists = new SimpleBooleanProperty(false);
		public final IntegerProperty gameHeight = new SimpleIntegerProperty(0);
		public final ObjectProperty<GameOver> gameOver = new SimpleObjectProperty<>();
		public final ObjectProperty<GameOver> opponentGameOver = new SimpleObjectProperty<>();

		/**
		 * Rows still to be pushed up from the bottom before the next piece spawns; playBricks uses
		 * them up one row at a time.
		 */
		public final Counter incHeight = new Counter(0);

		public GameControl() {
			// Each lines[k] counts clears of k + 1 rows at once; for example two single clears and
			// one quadruple give 2 + 4 = 6.
			totalLines.bind(lines[0].add(lines[1].multiply(2)).add(lines[2].multiply(3)).add(lines[3].multiply(4)));

			status.addListener((observable, oldStatus, newStatus) -> {

				if (!newStatus.isRunning()) {
					timer.stop();
				}

				if (oldStatus.isPaused() && newStatus.isRunning()) {
					message(null, false, false, null);
					timer.resume();
				} else if (oldStatus.isRunning() && newStatus.isPaused()) {
					message("Break", false, false, null);
				} else if (newStatus.isStopped()) {

					// When stopped, the message depends on the case: the ceremony if a result
					// exists, "Not started" while the countdown is still running, otherwise
					// "Cancelled".
					Sound.music(music.get()).stop();
					if (gameOver.get() != null) {
						ceremony();
					}
					// current game was interrupted before any dropped bricks
					else if (bricksDropped.get() == 0 && bricks == null) {
						startSound.stop();
						message("Not started", false, false, null);
					}
					// game was interrupted after it had started
					else {
						message("Cancelled", false, false, null);
						canceledSound.play();
					}
				}
			});

			timer.elapsedTimeInSeconds.addListener((observable, before, after) -> {

				// Example: 3725 seconds gives h = 1, m = 2, s = 5 and "1:02:05"; 65 seconds gives
				// "1:05".
				long s = after.intValue() % 60;
				long m = timer.elapsedMinutes();
				long h = timer.elapsedHours();
				// @formatter:off
				elapsedTime.set(
						(h == 0 ? "" : h + ":")
						+ ( h > 0 && m < 10 ? "0" : "") + m
						+ (s < 10 ? ":0" : ":") + s
				);
				// @formatter:on
			});

			opponentGameOver.addListener((observable, before, after) -> {
				if (after != null) {
					// the own game is interrupted unless it is already over
					// or the opponent's game ended by time limit
					if (gameOver.get() == null && after.status != GameOver.Status.timeOver) {
						gameOver(GameOver.Status.interruptedByOpponent);
					} else {
						// With the own result already set, the ceremony can now compare both
						// results.
						ceremony();
					}
				}
			});
		}

		/**
		 * Setting running from stopped matches no branch of the status listener; the reset leaves
		 * the timer paused until the countdown calls resume, so the countdown time is not counted.
		 */
		public synchronized void startGame(long randomSeed) {
			random = new Random(randomSeed);
			status.set(GameStatus.running);
			level.set(startLevel.get());
			bricksDropped.set(0);
			points.set(0);
			Arrays.asList(lines).forEach(prop -> prop.set(0));
			timer.reset();
			gameHeight.set(height.get());
			gameOver.set(null);
			opponentGameOver.set(null);
			incHeight.set(0);
			nextBricks.set(Bricks.create(this));
			// The first current piece copies the first draw, and nextBricks is drawn again after
			// the countdown.
			currBricks.set(new Bricks(nextBricks.get()));
			// Only the bottom height rows are filled, each cell with a chance of about 0.66, and
			// one random column per row stays empty so no row starts full; for example with 18
			// rows and height 3 these are rows 15 to 17.
			for (int r = 0; r < rows; r++) {
				int emptyCellInRow = random.nextInt(cols);
				for (int c = 0; c < cols; c++) {
					cell(r, c).setImage(r < (rows - height.get()) || random.nextDouble() >= .66 || c == emptyCellInRow ? space : BACKGROUND_IMAGE);
				}
			}
			// Removes a piece that may remain on the pane from the previous game.
			getChildren().remove(bricks);
			bricks = null;
			// Each run shows the next word after a delay (500 ms before the first, 1000 ms after),
			// and the word's animation end triggers the next run; every step checks for a stop so
			// cancelling ends the countdown.
			Deque<String> messages = new ArrayDeque<>(Arrays.asList("Ready", "Steady", "Go!"));
			Runnable readySteadyGo = new Runnable() {
				@Override
				public void run() {
					AnimationUtils.delayed(messages.size() == 3 ? Duration.millis(500) : Duration.millis(1_000), () -> {
						if (status.get().isStopped()) {
							return;
						}
						// The last word, "Go!", is shown transparent, so only its zooming copy
						// appears.
						message(messages.poll(), true, messages.isEmpty(), onFinished -> {
							if (!messages.isEmpty()) {
								run();
							} else if (!status.get().isStopped()) {
								AnimationUtils.delayed(Duration.millis(500), () -> {
									// The drop loop idles while paused, so a pause during the
									// countdown holds the first piece.
									if (status.get().isPaused()) {
										message("Break", false, false, null);
									}
									Sound.music(music.get()).play();
									nextBricks.set(Bricks.create(GameControl.this));
									timer.resume();
									playBricks();
								}).play();
							}
						});
					}).play();
				}
			};
			startSound.play();
			readySteadyGo.run();
		}

		/**
		 * Bombs neither count as dropped bricks nor earn the 4 points.
		 */
		private void bricksDropped() {
			if (!currBricks.get().isBomb) {
				bricksDropped.set(bricksDropped.get() + 1);
				points.set(points.get() + 4);
			}
		}

		private void nextBricks() {
			currBricks.set(new Bricks(nextBricks.get()));
			nextBricks.set(Bricks.create(this));
		}

		private void linesRemoved(int numberOfLines) {
			int totalLinesBefore = totalLines.get();
			lines[numberOfLines - 1].set(lines[numberOfLines - 1].get() + 1);
			// Integer arithmetic from left to right: two rows at level 3 and height 0 give 200 × 3
			// × 6 / 6 = 600; with height 3 it is 200 × 3 × 9 / 6 = 900.
			points.set(points.get() + pointsForLines[numberOfLines - 1] * level.get() * (height.get() + 6) / 6);
			int totalLinesAfter = totalLines.get();
			if (maxLines.get() == Integer.MAX_VALUE) {
				// The level rises when the total crosses a multiple of ten, such as 9 to 13 (0 <
				// 1), and never past MAX_VALUE... up to MAX_LEVEL.
				if (level.get() < MAX_LEVEL && totalLinesBefore / 10 < totalLinesAfter / 10) {
					level.set(level.get() + 1);
				}
			} else {
				if (totalLinesAfter >= maxLines.get()) {
					gameOver(GameOver.Status.maxLinesReached);
				}
			}

		}

		/**
		 * Only the first end counts; the result is set before the status, so the status listener
		 * already sees it and runs the ceremony.
		 */
		public void gameOver(GameOver.Status status) {
			if (!this.status.get().isStopped()) {
				this.gameOver.set(new GameOver(status, points.get()));
				this.status.set(GameStatus.stopped);
			}
		}

		private synchronized void ceremony() {
			GameOver gameOver = this.gameOver.get();
			if (gameOver == null) {
				return;
			}
			if (opponentExists.get()) {
				GameOver opponentGameOver = this.opponentGameOver.get();
				if (opponentGameOver == null) {
					message("Game over!", false, false, null);
				} else if (gameOver.compareTo(opponentGameOver) >= 0) {
					message("You win!", true, false, null);
					Sound.sound("very_good").play();
				} else {
					message("You lost!", true, false, null);
					Sound.sound("bad").play();
				}
			} else {
				int gameOverSound = 0;
				boolean isMaxLinesReached = gameOver.status == GameOver.Status.maxLinesReached;
				boolean isTimeOver = gameOver.status == GameOver.Status.timeOver;
				if (isMaxLinesReached) {
					// Rating for reaching the line target: height + maxLines / 4 + level² / 12;
					// for example height 5, 40 lines and level 6 give 5 + 10 + 3 = 18 and sound 3.
					double points = height.get() + maxLines.get() / 4d + level.get() * level.get() / 12d;
					gameOverSound = points > 20 ? 4 : points > 14 ? 3 : 2;
				} else {
					// Otherwise rated by points: 100,000 or more gives 4, 50,000 or more gives 3,
					// under 10,000 gives 1, except that timed games without a line target get at
					// least 2.
					gameOverSound = points.get() >= 100_000 ? 4 : points.get() >= 50_000 ? 3 : points.get() < 10_000 && !(isTimeOver && maxLines.get() == Integer.MAX_VALUE) ? 1 : 2;
				}
				gameOverSounds.get(gameOverSound).play();
				if (isMaxLinesReached) {
					message("You got it!", true, false, null);
				} else if (isTimeOver) {
					message("Time over!", true, false, null);
				} else {
					message("Game over!", true, false, null);
				}
			}
		}
	}

	/**
	 * A play clock that can pause: pauseTime 0 means running, otherwise it holds the moment of
	 * pausing, and resume shifts startTime forward by the paused span.
	 */
	private class Timer {

		private long startTime;
		private long pauseTime;
		public final IntegerProperty elapsedTimeInSeconds = new SimpleIntegerProperty(-1);

		public synchronized void reset() {
			startTime = System.currentTimeMillis();
			pauseTime = 0;
			// Leaves the clock paused at zero until resume is called.
			stop();
		}

		public synchronized void stop() {
			if (pauseTime == 0) {
				pauseTime = System.currentTimeMillis();
			}
			snapshot();
		}

		public synchronized void resume() {
			if (pauseTime > 0) {
				startTime += System.currentTimeMillis() - pauseTime;
				pauseTime = 0;
			}
		}

		public int elapsedMinutes() {
			return (elapsedTimeInSeconds.get() / 60) % 60;
		}

		public int elapsedHours() {
			return (elapsedTimeInSeconds.get() / 3_600) % 24;
		}

		/**
		 * Keeps updating the clock every 200 ms while the drop loop waits for explosions; 1600 ms
		 * gives 8 extra checks.
		 */
		public void snapshot(Duration duration) {
			snapshot();
			int cycles = (int) duration.toMillis() / 200;
			if (cycles > 0) {
				Counter counter = new Counter(cycles);
				Animation timerCheck = new PauseTransition(Duration.millis(200));
				timerCheck.setOnFinished(event -> {
					snapshot();
					counter.dec();
					if (counter.get() != 0) {
						timerCheck.play();
					}
				});
				timerCheck.play();
			}
		}

		public void snapshot() {
			long now = System.currentTimeMillis();
			// Subtracts the current pause span, so the shown time does not grow while paused.
			elapsedTimeInSeconds.set((int) ((now - startTime - (pauseTime == 0 ? 0 : now - pauseTime)) / 1_000));
			// Compares whole minutes, so with a limit of 2 the game ends once 120 seconds have
			// passed; repeated calls do nothing because gameOver ignores a stopped game.
			if (elapsedMinutes() >= gameControl.timeLimit.get()) {
				gameControl.gameOver(GameOver.Status.timeOver);
			}
		}
	}

	/**
	 * Seeded from the clock, so bomb spread and rising rows are not tied to the game seed.
	 */
	private final Random random = new Random(System.currentTimeMillis());
	private GridPane grid;
	/**
	 * The falling piece; null during the countdown and between landing and the next spawn.
	 */
	private Bricks bricks = null;
	private Timer timer;
	public final GameControl gameControl;
	/**
	 * One explosion per cell, enough to animate every cell at once; shuffled so neighbouring cells
	 * use views in random order.
	 */
	private List<Explosion> explosions = new ArrayList<>();
	public final int rows;
	public final int cols;

	public GamePane(int rows, int cols) {
		super();

		this.rows = rows;
		this.cols = cols;

		setPrefSize(cols * CELL_DIM, rows * CELL_DIM);

		grid = new GridPane();
		getChildren().add(grid);

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Cells are added row by row, which cell relies on when it reads index row × cols
				// + col.
				grid.add(new Cell(space, r, c), c, r);
			}
		}

		timer = new Timer();
		gameControl = new GameControl();

		for (int i = 0; i < rows * cols; i++) {
			Explosion explosion = new Explosion();
			explosion.setVisible(false);
			// StackPane centres each child; adding half the size difference cancels that centring
			// and column × CELL_DIM then moves the image to its column, and the row binding below
			// does the same downward.
			explosion.translateXProperty().bind(explosion.getImage().widthProperty().subtract(grid.widthProperty()).divide(2).add(explosion.colProperty
					.multiply(CELL_DIM)));
			explosion.translateYProperty().bind(explosion.getImage().heightProperty().subtract(grid.heightProperty()).divide(2).add(explosion.rowProperty
					.multiply(CELL_DIM)));
			getChildren().add(explosion); // must be on top of grid so that when a cell is covered with bach image, the total animation is veiled
			explosions.add(explosion);
		}

		Collections.shuffle(explosions);

		// Two panes show the same text, so an animated message can zoom out on one while the other
		// stays in place.
		for (int i = 0; i < 2; i++) {
			Text messagePane = Main.TextUtils.message(null);
			messagePane.setId("messagePane" + i);
			messagePane.setTextAlignment(TextAlignment.CENTER);
			messagePane.setWrappingWidth(cols * CELL_DIM);
			messagePane.setVisible(false);
			getChildren().add(messagePane); // must be on top of grid so that when a cell is covered with bach image, the total animation is veiled
		}
	}

	/**
	 * A null or empty message hides both panes and transparent hides them too; when animated, the
	 * second pane is shown anyway and grows to five times its size while fading out over 500 ms,
	 * and onFinished runs at the end.
	 */
	public void message(String message, boolean animated, boolean transparent, EventHandler onFinished) {
		Text messagePane = null;
		for (int i = 0; i < 2; i++) {
			messagePane = (Text) lookup("#messagePane" + i);
			messagePane.setVisible(!Optional.ofNullable(message).orElse("").isEmpty() && !transparent);
			messagePane.setText(message);
		}
		if (animated) {
			messagePane.setVisible(true);
			messagePane.setOpacity(1);
			messagePane.setScaleX(1);
			messagePane.setScaleY(1);
			new Timeline(new KeyFrame(Duration.millis(500), onFinished, new KeyValue(messagePane.scaleXProperty(), 5), new KeyValue(messagePane
					.scaleYProperty(), 5), new KeyValue(messagePane.opacityProperty(), 0))).play();
		}
	}

	/**
	 * Returns null outside the grid; callers count null as a blocked cell.
	 */
	public Cell cell(int row, int col) {
		return row < 0 || col < 0 || row >= rows || col >= cols ? null : (Cell) grid.getChildren().get(row * cols + col);
	}

	public void rotate(int rotation) {
		// The position is rounded up, so a piece partly inside a row is tested against the lower
		// row.
		if (gameControl.status.get().isRunning() && bricks != null && bricksMatch((int) Math.ceil(bricks.getTranslateY() / CELL_DIM), (int) Math.ceil(bricks
				.getTranslateX() / CELL_DIM), rotation)) {
			bricks.rotate(rotation);
		}
	}

	public void move(int direction) {
		if (gameControl.status.get().isRunning() && bricks != null && bricksMatch((int) Math.ceil(bricks.getTranslateY() / CELL_DIM), (int) Math.ceil(bricks
				.getTranslateX() / CELL_DIM) + direction, 0)) {
			bricks.setTranslateX(bricks.getTranslateX() + (direction * CELL_DIM));
		}
	}

	/**
	 * Spawns the current piece, or first pushes up pending rows, and starts a drop loop that lands
	 * the piece and then calls playBricks again for the next one.
	 */
	private void playBricks() {

		gameControl.fastDrop.set(false);
		AnimationTimer dropAnimation = new AnimationTimer() {

			long lastFrame = System.nanoTime();

			@Override
			public void handle(long now) {
				if (gameControl.status.get().isStopped()) {
					stop();
					return;
				}
				if (!gameControl.status.get().isRunning() || bricks == null) {
					// uninterrupted lastFrame tracking when game is paused
					lastFrame = now;
					return;
				}
				timer.snapshot();
				int rOff = Math.floorDiv((int) bricks.getTranslateY(), CELL_DIM);
				// Speed factor 40 on fast drop, otherwise level + 1, scaled by the time since the
				// last frame.
				double drop = (gameControl.fastDrop.get() ? 40 : gameControl.level.get() + 1) * pixelsPerNanosecond * (now - lastFrame);
				double after = bricks.getTranslateY() + drop;
				int rOffAfter = Math.floorDiv((int) after, CELL_DIM);
				// Collision is tested only when a row boundary is crossed, stepping one row at a
				// time so a long frame cannot skip over blocks; the loop stops at the last row
				// whose next row is blocked.
				if (rOffAfter > rOff) {
					int cOff = (int) (bricks.getTranslateX() / CELL_DIM);
					boolean stop = false;
					for (; rOff < rOffAfter && !stop;) {
						rOff++;
						stop = !bricksMatch(rOff + 1, cOff, 0);
					}
					if (stop) {
						boolean isBomb = bricks.isBomb;
						if (!isBomb) {
							stoneSound.play();
						}
						stop();
						// Stamps the piece into the grid; parts above row 0 get a null cell and
						// are dropped.
						for (int i = 0; i < bricks.dim * bricks.dim; i++) {
							if (bricks.peek(i, 0)) {
								Cell cell = cell(rOff + i / bricks.dim, cOff + i % bricks.dim);
								if (cell != null) {
									cell.setImage(bricks.image);
								}
							}
						}
						getChildren().remove(bricks);
						bricks = null;
						gameControl.bricksDropped();
						// Crammed means the piece's box top is still above row 0 on landing; a
						// bomb never crams.
						boolean isCrammed = !isBomb && rOff < 0;
						Runnable process = () -> {
							// @formatter:off
							if (isCrammed) {
								gameControl.gameHeight.set(rows); // shows the maximum height
								gameControl.gameOver(GameOver.Status.crammed);
							} else {
								gameControl.nextBricks();
								playBricks();
							}
							// @formatter:on
						};
						if (isBomb) {
							timer.snapshot(Duration.millis(1_600));
							// The set keeps each cell once even when the spread reaches it twice.
							Collection<Cell> cells = new HashSet<>();
							if (rOff >= 0) {
								cells.add(cell(rOff, cOff));
							}
							bomb(rOff, cOff, .8d, cells);
							int index = 0;
							explosionSound.play();
							for (Cell cell : cells) {
								// Each cell gets its own explosion from the pool, which holds one
								// per cell.
								explosions.get(index++).animate(cell.row, cell.col);
							}
							// Explosions clear their cells at their midpoint, so after 1200 ms the
							// game moves on.
							Main.AnimationUtils.delayed(Duration.millis(1_200), () -> process.run()).play();
						} else {
							// check if lines are full
							int[] removedRows = new int[] { -1, -1, -1, -1 };
							int numberOfRemovedRows = 0;
							for (int r = 0; r < rows; r++) {
								boolean isFull = true;
								for (int c = 0; c < cols; c++) {
									if (Optional.ofNullable(cell(r, c)).map(cell -> cell.isFree()).orElse(false)) {
										isFull = false;
										break;
									}
								}
								if (isFull) {
									removedRows[numberOfRemovedRows++] = r;
								}
							}
							if (numberOfRemovedRows == 0) {
								process.run();
							} else {
								timer.snapshot(Duration.millis(1_600));
								if (numberOfRemovedRows == 4) {
									message("Quadrup", true, true, null);
									quadrupSound.play();
								}
								gameControl.linesRemoved(numberOfRemovedRows);
								explosionSound.play();
								for (int removedIndex = 0; removedIndex < numberOfRemovedRows; removedIndex++) {
									for (int c = 0; c < cols; c++) {
										// Index removedIndex × cols + c gives each animated cell
										// its own explosion.
										explosions.get(removedIndex * cols + c).animate(removedRows[removedIndex], c);
									}
								}
								// Removed rows are listed top to bottom; for rows 10 and 12,
								// shifting for row 10 moves rows 0 to 9 down and leaves row 12
								// unchanged, so the shift for row 12 is still right.
								Main.AnimationUtils.delayed(Duration.millis(1_200), () -> {
									for (int k = 0; k < removedRows.length && removedRows[k] >= 0; k++) {
										for (int row = removedRows[k]; row >= 0; row--) {
											for (int col = 0; col < cols; col++) {
												// Rows are copied from the bottom up, so each row
												// reads the row above before that row is
												// overwritten, and row 0 becomes blank.
												cell(row, col).setImage(row == 0 ? space : cell(row - 1, col).getImage());
											}
										}
									}
									process.run();
								}).play();
							}
						}
						return;
					}
				}
				bricks.setTranslateY(after);
				lastFrame = now;
			}
		};
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (gameControl.incHeight.get() <= 0) {
					bricks = new Bricks(gameControl.currBricks.get());
					// Centred with integer division: 10 columns and dim 3 give column 3.
					bricks.setTranslateX(((cols - bricks.dim) / 2) * CELL_DIM);
					// bottom non empty row of bricks grid, but set so that all bricks are out of sight
					for (int i = bricks.dim * bricks.dim - 1; i >= 0; i--) {
						if (bricks.peek(i, 0)) {
							// Puts the lowest occupied row 1.5 cells above the grid top; for dim 3
							// with lowest row 1 that is -2.5 × CELL_DIM, so the whole piece starts
							// out of sight.
							bricks.setTranslateY(-(((i / bricks.dim) + 1.5d)) * CELL_DIM);
							break;
						}
					}
					// Inserted first, so it is drawn beneath the grid and the overlays.
					getChildren().add(0, bricks);
					dropAnimation.start();
				} else {
					// Each rise slides the grid up one cell in 200 ms, then shifts the images up,
					// fills the bottom row with one random gap, resets the offset and repeats
					// until the counter reaches zero.
					Runnable incHeight = this;
					new Timeline(new KeyFrame(Duration.millis(200), event -> {
						for (int r = 0; r < rows; r++) {
							if (r < rows - 1) {
								for (int c = 0; c < cols; c++) {
									cell(r, c).setImage(cell(r + 1, c).getImage());
								}
							} else {
								int emptyCellInRow = random.nextInt(cols);
								for (int c = 0; c < cols; c++) {
									cell(r, c).setImage(c != emptyCellInRow ? BACKGROUND_IMAGE : space);
								}
							}
						}
						grid.setTranslateY(0);
						gameControl.incHeight.dec();
						incHeight.run();
					}, new KeyValue(grid.translateYProperty(), -CELL_DIM))).play();
				}
			}
		});
		// Runs before the queued spawn, so it reflects the grid after landing and row removal but
		// before any pending rises.
		gameControl.gameHeight.set(getGameHeight());
	}

	/**
	 * Occupied piece cells above row 0 only need a column inside the grid; inside the grid they
	 * need a free cell, and a null cell, such as below the bottom, blocks.
	 */
	private boolean bricksMatch(int rOff, int cOff, int rotation) {
		for (int rb = 0; rb < bricks.dim; rb++) {
			for (int cb = 0; cb < bricks.dim; cb++) {
				if (bricks.peek(rb * bricks.dim + cb, rotation)) {
					if (rOff + rb >= 0) {
						if (!Optional.ofNullable(cell(rOff + rb, cOff + cb)).map(cell -> cell.isFree()).orElse(false)) {
							return false;
						}
					} else if (cOff + cb < 0 || cOff + cb >= cols) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Spreads through the 3×3 neighbourhood: each occupied cell joins with the given chance and
	 * spreads again with 0.2 less, so the blast fades after a few steps; add only succeeds for new
	 * cells, so no cell is visited twice.
	 */
	private void bomb(int row, int col, double percentage, Collection<Cell> cells) {
		for (int i = 0; i < 9; i++) {
			int r = -1 + i / 3;
			int c = -1 + i % 3;
			Cell cell = cell(row + r, col + c);
			if (cell != null && !cell.isFree() && random.nextDouble() < percentage && cells.add(cell)) {
				bomb(row + r, col + c, percentage - .2d, cells);
			}
		}
	}

	/**
	 * Counts from the first occupied row from the top; with 18 rows and the highest block in row
	 * 15 the height is 3.
	 */
	private int getGameHeight() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (!cell(row, col).isFree()) {
					return rows - row;
				}
			}
		}
		return 0;
	}
}
