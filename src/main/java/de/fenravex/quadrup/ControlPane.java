/*
 * Builds the game window as a 38 by 21 grid of background bricks and places the game board, a
 * status panel and six button slots over translucent parts of it. Two maps of node-to-slot
 * assignments describe a setup view and a game view, and the switcher animates between them by
 * emptying and refilling the same BorderPane slots. The setup view edits the shared GameControl
 * properties through cyclic selectors, and the game view shows live statistics and play buttons. A
 * nested connector mirrors setup changes, starts, heights, status changes and cleared lines to a
 * networked opponent as pipe-separated text messages and applies the messages it receives.
 */
package de.fenravex.quadrup;

import static de.fenravex.quadrup.GamePane.CELL_DIM;
import static de.fenravex.quadrup.Main.TextUtils.TEXT_FONT;
import static de.fenravex.quadrup.Main.TextUtils.TEXT_SHADOW;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import de.fenravex.quadrup.GamePane.GameControl;
import de.fenravex.quadrup.GamePane.GameOver;
import de.fenravex.quadrup.GamePane.GameStatus;
import de.fenravex.quadrup.Main.AnimationUtils;
import de.fenravex.quadrup.Main.TextUtils;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class ControlPane extends GridPane {

	/**
	 * Grid size in brick cells; the constructor fills every cell of this grid with one background
	 * brick.
	 */
	private static final int rows = 21;
	private static final int cols = 38;

	/**
	 * Rectangle of grid cells, given by its upper left cell and its size in cells, used both to
	 * place a child node across those cells and to dim the bricks beneath it.
	 */
	private static class Section {
		public final int upperLeftX, upperLeftY, width, height;
		public Section(int upperLeftX, int upperLeftY, int width, int height) {
			this.upperLeftX = upperLeftX;
			this.upperLeftY = upperLeftY;
			this.width = width;
			this.height = height;
		}
		public final static Section bricksPane = new Section(6, 0, 10, 20);
		public final static Section statusPane = new Section(18, 2, 8, 16);
		public final static Section[] buttons = new Section[] {
			new Section( 1,  4, 3, 3),
			new Section( 1,  8, 3, 3),
			new Section( 1, 12, 3, 3),
			new Section(30,  6, 3, 3),
			new Section(34,  6, 3, 3),
			new Section(34, 11, 3, 3)
		};
		/**
		 * True when the cell lies in the half-open rectangle: for bricksPane, x 6 to 15 and y 0 to
		 * 19 match, while x 16 does not.
		 */
		public boolean matches(int x, int y) {
			if (x >= upperLeftX && x < upperLeftX + width && y >= upperLeftY && y < upperLeftY + height) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Order here is the order the up and down controls step through and the order of the rows in
	 * the setup column.
	 */
	private final List<Selector> setupSelectors = new ArrayList<>();

	/**
	 * Pairs a writable property with its displayed row and the list of values it may take, so that
	 * stepping picks the neighbouring list entry of the current value.
	 */
	private class Selector {
		public final WritableValue prop;
		public final Region region;
		private List values;
		protected Selector(WritableValue prop, Region region, List possibleValues) {
			this.prop = prop;
			this.region = region;
			this.values = possibleValues;
		}
		public void previousValue() {
			// Adding size minus one before the modulo steps back without going negative: with five
			// values at index 0, (0 + 4) % 5 gives 4, the last entry.
			prop.setValue(values.get((values.indexOf(prop.getValue()) + values.size() - 1) % values.size()));
		}
		public void nextValue() {
			// Wraps from the last entry to the first; a current value not in the list has index -1
			// and so moves to the first entry.
			prop.setValue(values.get((values.indexOf(prop.getValue()) + 1) % values.size()));
		}
	}

	private final GamePane gamePane;

	/**
	 * Selector whose row is highlighted and which the next, previous and arrow key controls
	 * change; it must not be null once those controls can fire.
	 */
	private Selector currentSelector = null;

	private final ConnectorCallback connector = new ConnectorCallback();

	private final SwitchView switcher;

	public void disconnect() {
		connector.disconnect();
	}

	/**
	 * Links the network connector to the game: it encodes local changes as messages of the form
	 * code|field|field and decodes received messages into GameControl property updates.
	 */
	private class ConnectorCallback extends Connector implements Connector.Callback {

		/**
		 * True while a received message is applied, so that property listeners fired by that
		 * update do not send the same setup straight back to the opponent.
		 */
		private final BooleanProperty handleReceive = new SimpleBooleanProperty();
		/**
		 * Opponent's reported height in rows, drawn as a bar beside the board.
		 */
		public final IntegerProperty opponentHeight = new SimpleIntegerProperty(0);

		public ConnectorCallback() {
			setCallback(this);
		}

		@Override
		public void received(Message message) {
			// Received handling and sendSetupChangedMessage lock the same object, so a setup send
			// from another thread waits until the whole message has been applied.
			synchronized (handleReceive) {
				handleReceive.set(true);
				try {
					// Fields are split on the pipe character, with the message code in data[0];
					// unknown codes are ignored.
					final String[] data = message.msg.split("\\|");
					if ("m".equals(data[0])) { // the setup was changed
						receivedSetupChangedMessage(data);
					} else if ("gs".equals(data[0])) { // the game was started
						receivedStartGameMessage(message, data);
					} else if ("oh".equals(data[0])) { // the height of the opponent has been updated
						receivedOpponentHeightMessage(data);
					} else if ("sc".equals(data[0])) { // the game status of the opponent has been updated
						receivedStatusChangedMessage(data);
					} else if ("ih".equals(data[0])) { // the opponent has completed lines
						receivedIncreaseHeightMessage(data);
					}
				} finally {
					// Cleared in finally so that a parse failure in a handler does not leave
					// outgoing setup messages blocked.
					handleReceive.set(false);
				}
			}
		}

		public void sendSetupChangedMessage() {
			synchronized (handleReceive) {
				if (connected.get() && ! handleReceive.get()) {
					// Sends m followed by the five setup fields, for example
					// m|1|10|0|2147483647|false for level 1, 10 lines, height 0, no time limit and
					// bombs off.
					send(new Message(appendSetup(new StringBuilder("m")).toString()));
				}
			}
		}

		public synchronized boolean sendStartGameMessage(long randomSeed) {
			if (connected.get()) {
				// The seed is appended as the seventh field, so the receiver reads it from data[6]
				// after the same five setup fields.
				Message message = new Message(appendSetup(new StringBuilder("gs")).append("|").append(randomSeed).toString());
				// A start counts only when the opponent replies within the 1600 limit; otherwise
				// the caller reverts the local start.
				if (sendAndWaitForReply(message, 1600) != null) {
					return true;
				}
			}
			return false;
		}

		public synchronized void sendOpponentHeightMessage(int opponentHeight) {
			if (connected.get()) {
				send(new Message(new StringBuilder("oh|").append(opponentHeight).toString()));
			}
		}

		public synchronized void sendStatusChangedMessage(GameStatus oldStatus, GameStatus newStatus) {
			if (connected.get()) {
				// Plain status changes travel as sc|status, and a loss adds the game over status
				// and points as two more fields, which the receiver tells apart by field count.
				final StringBuilder message = new StringBuilder("sc|").append(newStatus);
				final GameOver gameOver = gameControl().gameOver.get();
				// A stopped-to-running change is not sent here, because starts travel as gs
				// messages with the setup and seed.
				if (! oldStatus.isStopped() && gameOver != null) { // just lost
					send(new Message(message.append("|").append(gameOver.status).append("|").append(gameOver.points).toString()));
				} else if (! oldStatus.isStopped() || ! newStatus.isRunning()) {
					// just paused or stopped
					send(new Message(message.toString()));
				}
			}
		}

		public synchronized void sendIncreaseHeightMessage(int numberOfRows) {
			if (connected.get()) {
				send(new Message(new StringBuilder("ih|").append(numberOfRows).toString()));
			}
		}

		/**
		 * Applies the five setup fields in the order appendSetup writes them; the resulting
		 * property changes reach the sync listener while handleReceive is set and so are not
		 * echoed back.
		 */
		private void receivedSetupChangedMessage(String[] data) {
			gameControl().startLevel.set(Integer.parseInt(data[1]));
			gameControl().maxLines.set(Integer.parseInt(data[2]));
			gameControl().height.set(Integer.parseInt(data[3]));
			gameControl().timeLimit.set(Integer.parseInt(data[4]));
			gameControl().bombs.set(Boolean.parseBoolean(data[5]));
		}

		private void receivedStartGameMessage(Message message, String[] data) {
			synchronized (gameControl()) {
				// Accepts a start only when no game runs here and the ok reply could be sent, so a
				// start from each side at once cannot run twice; the lock on GameControl is shared
				// with the local startGame.
				if (! gameStatus().isRunning() && sendAndWait(message.reply("ok"))) {
					gameControl().gameOver.set(null);
					gameControl().status.set(GameStatus.running);
					// The setup sent with the start overrides local values so both boards begin
					// with the same settings.
					receivedSetupChangedMessage(data);
					// The view change and board start must run on the JavaFX thread, since the
					// message arrives on the connector's thread.
					Platform.runLater(() -> startGame(Long.parseLong(data[6]), true));
				}
			}
		}

		private void receivedOpponentHeightMessage(String[] data) {
			opponentHeight.set(Integer.parseInt(data[1]));
		}

		private void receivedStatusChangedMessage(String[] data) {
			if (data.length == 2) {
				// Two fields mean a pause or stop, passed through changeTo against the current
				// status instead of being set directly.
				gameControl().status.set(gameStatus().changeTo(GameStatus.valueOf(data[1])));
			} else {
				synchronized (gameControl()) {
					gameControl().opponentGameOver.set(
						new GameOver(GameOver.Status.valueOf(data[2]), Integer.parseInt(data[3]))
					);
				}
			}
		}

		private void receivedIncreaseHeightMessage(String[] data) {
			// The count arrives already converted by the sender's line rule, as computed in the
			// totalLines listener.
			gameControl().incHeight.inc(Integer.parseInt(data[1]));
		}

		private StringBuilder appendSetup(StringBuilder message) {
			return message
				.append("|").append(gameControl().startLevel.get())
				.append("|").append(gameControl().maxLines.get())
				.append("|").append(gameControl().height.get())
				.append("|").append(gameControl().timeLimit.get())
				.append("|").append(gameControl().bombs.get());
		}
	}

	/**
	 * Pop-up over the board for pairing two players: five text rows and a code field, scaled in
	 * from zero to show this side's code and scaled out again to hide it.
	 */
	private class ConnectorPane extends VBox {
		private final Runnable triggerAppearance;
		public ConnectorPane() {
			super(CELL_DIM * 0.2);
			setAlignment(Pos.CENTER);
			setPadding(new Insets(CELL_DIM * 0.5));
			setMaxWidth(Region.USE_PREF_SIZE);
			setMaxHeight(Region.USE_PREF_SIZE);
			setBackground(new Background(new BackgroundImage(
				Main.image("bricks/brick02.png"),
				BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT,
				BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT
			)));
			setEffect(new DropShadow(CELL_DIM * 0.2, 0, 0, Color.web("#404040")));
			// Starts collapsed and hidden so the first triggerAppearance runs the scale-in branch.
			setScaleX(0);
			setScaleY(0);
			setVisible(false);
			// five text lines:
			final StringProperty[] connectorPaneTexts = new StringProperty[5];
			for (int i = 0; i < connectorPaneTexts.length; i++) {
				connectorPaneTexts[i] = new SimpleStringProperty("");
				getChildren().add(textPane(connectorPaneTexts[i]));
			}
			// the client code:
			final TextField clientCode = new TextField();
			clientCode.setFont(TEXT_FONT);
			clientCode.setBackground(this.getBackground());
			clientCode.setEffect(this.getEffect());
			clientCode.setAlignment(Pos.CENTER);
			clientCode.setMaxWidth(8 * CELL_DIM);
			clientCode.setOnKeyPressed(keyEvent -> {
				if (keyEvent.getCode() == KeyCode.ENTER) {
					keyEvent.consume();
					// Enter in the code field acts like pressing Connect again while the pane is
					// open.
					triggerAppearance();
				}
			});
			getChildren().add(clientCode);
			// One action toggles between two stages: when hidden it opens the pane and fetches
			// this side's code, and when visible it tries the code entered by the user.
			triggerAppearance = new Runnable() {
				@Override
				public void run() {
					if (ConnectorPane.this.isVisible()) {
						final String code = clientCode.getText();
						// An empty field, or the failure marker left by an earlier attempt, closes
						// the pane instead of connecting.
						if (code.trim().isEmpty() || code.equals("failure")) {
							hide(null);
						} else {
							// Connecting runs on the connector's executor so the JavaFX thread is
							// not blocked; the failure text is written back through runLater.
							connector.executor.execute(() -> {
								if (! connector.connect(code)) {
									Platform.runLater(() -> clientCode.setText("failure"));
								} else {
									// On success the current setup goes to the opponent at once,
									// so both sides start from this side's settings.
									connector.sendSetupChangedMessage();
								}
							});
						}
					} else {
						final StringProperty serverCode = connectorPaneTexts[1];
						// Instructions and the code field stay hidden until a server code is
						// known.
						switchVisibility(false);
						serverCode.set("");
						ConnectorPane.this.setVisible(true);
						gamePane.message(null, false, false, null);
						new Timeline(new KeyFrame(Duration.millis(200),
							event -> {
								serverCode.set("Please wait");
								// The code is fetched only after the 200 ms scale-in ends, then on
								// the executor; a null code means no network and the field stays
								// hidden.
								connector.executor.execute(() -> {
									final String serverText = connector.code();
									Platform.runLater(() -> {
										if (serverText == null) {
											serverCode.set("No network");
										} else {
											serverCode.set(serverText);
											switchVisibility(true);
										}
									});
								});
							},
							new KeyValue(scaleXProperty(), 1),
							new KeyValue(scaleYProperty(), 1)
						)).play();
					}
				}
				private void switchVisibility(final boolean isVisible) {
					final String[] texts = new String[] { "Provide your code",
						null, "to opponent", "or enter his code", "and press Connect:"
					};
					// Children at index 5 and up are the controls after the five text rows, so
					// only the code field is shown or hidden; the null text at index 1 leaves the
					// server code row untouched.
					for (int i = 0; i < getChildren().size(); i++) {
						if (i >= connectorPaneTexts.length) {
							getChildren().get(i).setVisible(isVisible);
						} else if (texts[i] != null) {
							connectorPaneTexts[i].set(isVisible ? texts[i] : "");
						}
					}
				}
			};
		}
		public void triggerAppearance() {
			triggerAppearance.run();
		}
		/**
		 * Scales the pane back to zero over 200 ms, then hides it and runs the optional callback;
		 * an unfinished pairing is disconnected first.
		 */
		public void hide(Runnable onFinished) {
			if (! connector.connected.get()) {
				connector.disconnect();
			}
			new Timeline(new KeyFrame(Duration.millis(200),
				event -> {
					setVisible(false);
					Optional.ofNullable(onFinished).ifPresent(r -> r.run());
				},
				new KeyValue(scaleXProperty(), 0),
				new KeyValue(scaleYProperty(), 0)
			)).play();
		}
	}

	/**
	 * Builds the layout, then wires GameControl properties to the connector and the display, and
	 * finally shows the title message before switching to the setup view.
	 */
	public ControlPane() {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				final ImageView brick = brick();
				if (Section.bricksPane.matches(x, y)
					|| Section.statusPane.matches(x, y)
					|| Section.buttons[0].matches(x, y)
					|| Section.buttons[1].matches(x, y)
					|| Section.buttons[2].matches(x, y)
					|| Section.buttons[3].matches(x, y)
					|| Section.buttons[4].matches(x, y)
					|| Section.buttons[5].matches(x, y)
				) {
					// Bricks under an overlaid section are dimmed so the section reads as a panel
					// over the brick wall.
					brick.setOpacity(0.2);
				}
				add(brick, x, y);
			}
		}

		// The board takes its row and column count from the bricksPane section, 20 high and 10
		// wide.
		gamePane = new GamePane(Section.bricksPane.height, Section.bricksPane.width);
		addChild(gamePane, Section.bricksPane);

		final ConnectorPane connectorPane = new ConnectorPane();
		gamePane.getChildren().add(connectorPane);
		// Connecting closes the pairing pane before showing the message; losing the connection
		// shows Detached and then stops the game.
		connector.connected.addListener((observable, wasConnected, isConnected) -> {
			if (isConnected) {
				connectorPane.hide(() -> {
					gamePane.message("Connected", true, false, null);
				});
			} else { // disconnected
				gamePane.message("Detached", true, false, onFinished -> {
					gameControl().status.set(GameStatus.stopped);
				});
			}
		});
		final BorderPane statusPane = new BorderPane();
		addChild(statusPane, Section.statusPane);

		final BorderPane[] buttonPanes = new BorderPane[Section.buttons.length];
		for (int i = 0; i < Section.buttons.length; i++) {
			addChild(buttonPanes[i] = new BorderPane(), Section.buttons[i]);
		}

		// Each map assigns a node to a slot property; a null node empties that slot when the view
		// is applied.
		final Map<ObjectProperty<Node>, Node> setupComponents = new HashMap<>(),
			gameComponents = new HashMap<>();

		switcher = new SwitchView() {

			// Holds the currently running switch animation, so a newer switch can stop it and an
			// outdated finish handler can tell it was replaced.
			private ObjectProperty<Timeline> changeAnimation = new SimpleObjectProperty<>();

			@Override
			public void changeToSetupView(final EventHandler onFinished) {
				// Stopping first makes the status listener and the opponent see the game end
				// before the view changes.
				gameControl().status.set(GameStatus.stopped);
				changeView(setupComponents, onFinished);
			}

			@Override
			public void changeToGameView(final EventHandler onFinished) {
				// Closes the pairing pane in case a game starts while it is open.
				connectorPane.hide(null);
				changeView(gameComponents, onFinished);
			}

			private void changeView(Map<ObjectProperty<Node>, Node> target, final EventHandler onFinished) {
				synchronized (changeAnimation) {
					// Stops any switch still in progress so two switches do not fight over the
					// same nodes.
					Optional.ofNullable(changeAnimation.get()).ifPresent(running -> running.stop());
					// scale out all previous nodes together:
					final Timeline animation = new Timeline(new KeyFrame(Duration.millis(200),
						target.keySet().stream().map(prop -> prop.get())
						.filter(node -> node != null)
						.map(node -> new KeyValue(node.scaleYProperty(), 0))
						.collect(Collectors.toList()).toArray(new KeyValue[0])
					));
					// The swap runs only if this animation is still the current one, so an older
					// switch that finished late does not overwrite a newer view.
					animation.setOnFinished(event -> {
						synchronized (changeAnimation) {
							if (changeAnimation.get() == animation) {
								// set the new components and scale them in:
								target.entrySet().forEach(entry -> entry.getKey().set(entry.getValue()));
								// The caller's onFinished runs as the event of this 400 ms
								// scale-in frame, so it fires once the new view is fully shown.
								changeAnimation.set(new Timeline(new KeyFrame(Duration.millis(400),
									onFinished,
									target.values().stream().filter(node -> node != null)
									.map(node -> new KeyValue(node.scaleYProperty(), 1))
									.collect(Collectors.toList()).toArray(new KeyValue[0])
								)));
								changeAnimation.get().play();
							}
						}
					});
					changeAnimation.set(animation);
					animation.play();
				}
			}
		};

		// sync setup when it changes:
		final ChangeListener syncSetupListener = (observable, oldValue, newValue) -> connector.sendSetupChangedMessage();
		// Each of the five setup properties forwards its change to the opponent; music is not
		// listened to, so it stays a local choice.
		gameControl().startLevel.addListener(syncSetupListener);
		gameControl().maxLines.addListener(syncSetupListener);
		gameControl().height.addListener(syncSetupListener);
		gameControl().timeLimit.addListener(syncSetupListener);
		gameControl().bombs.addListener(syncSetupListener);

		// send the own height to the opponent:
		gameControl().gameHeight.addListener((observable, oldHeight, newHeight) -> {
			connector.sendOpponentHeightMessage(newHeight.intValue());
		});

		// sync game status when it changes (pause, stop):
		gameControl().status.addListener((observable, oldStatus, newStatus) -> {
			connector.sendStatusChangedMessage(oldStatus, newStatus);
			// A stop without a game over on either side is a cancel or a remote stop and returns
			// to setup; a stop with a result leaves the game view in place.
			if (newStatus.isStopped() && gameControl().gameOver.get() == null
					&& gameControl().opponentGameOver.get() == null) {
				switcher.changeToSetupView(null);
			}
		});

		// completing two or more lines at once raises the opponent's bricks:
		gameControl().totalLines.addListener((observable, before, after) -> {
			// Clearing several lines at once raises the opponent's bricks: 2 lines send 1 row, 3
			// send 2, and 4 or more send the full count, so 4 send 4.
			int diff = after.intValue() - before.intValue();
			if (diff >= 2) {
				connector.sendIncreaseHeightMessage(diff < 4 ? diff - 1 : diff);
			}
		});

		// The game side learns whether an opponent exists straight from the connection state.
		gameControl().opponentExists.bind(connector.connected);

		// setupComponents node: A VBox with a Selector per property
		final GridPane setupTop = new GridPane();
		setupComponents.put(statusPane.topProperty(), setupTop);
		final GridPane setupBottom = new GridPane();
		setupComponents.put(statusPane.bottomProperty(), setupBottom);
		// Fills the remaining status rows 9 to 15 with bricks, even rows into the top grid and odd
		// rows into the bottom, giving three rows of eight above and four below.
		for (int y = 9; y < Section.statusPane.height; y++) {
			for (int x = 0; x < Section.statusPane.width; x++) {
				if (y % 2 == 0) setupTop.add(brick(), x, y);
				else setupBottom.add(brick(), x, y);
			}
		}

		// Translucent highlight band that sits behind the setup rows and is moved to the current
		// selector by changeSelector, which finds it by this id.
		final Region selectorPane = new Region();
		selectorPane.setBackground(new Background(new BackgroundImage(GamePane.BACKGROUND_IMAGE,
			BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT,
			BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT
		)));
		selectorPane.setOpacity(0.4);
		selectorPane.setId("selectorPane");

		final VBox setup = new VBox();
		setup.prefWidthProperty().bind(setupTop.widthProperty());

		// Stacking the band under the rows lets it slide behind them without affecting their
		// layout.
		final StackPane setupPane = new StackPane(selectorPane, setup);
		setupPane.setAlignment(Pos.TOP_CENTER);
		setupComponents.put(statusPane.centerProperty(), setupPane);

		// Integer.MAX_VALUE stands for no bound on lines, shown as Unbounded; other values show as
		// the number.
		final StringProperty maxLines = new SimpleStringProperty(gameControl().maxLines.get()
				== Integer.MAX_VALUE ? "Unbounded" : String.valueOf(gameControl().maxLines.get()));
		gameControl().maxLines.addListener((observable, before, after) -> {
			maxLines.set(after.intValue() == Integer.MAX_VALUE ? "Unbounded" : String.valueOf(after));
		});
		// Integer.MAX_VALUE here means no time limit, shown as None; other values get a min
		// suffix.
		final StringProperty timeLimit = new SimpleStringProperty(gameControl().timeLimit.get()
			== Integer.MAX_VALUE ? "None" : gameControl().timeLimit.get() + " min");
		gameControl().timeLimit.addListener((observable, before, after) -> {
			timeLimit.set(after.intValue() == Integer.MAX_VALUE ? "None" : after.intValue() + " min");
		});
		final StringProperty bombs = new SimpleStringProperty(gameControl().bombs.get() ? "On" : "Off");
		gameControl().bombs.addListener((observable, before, after) -> {
			bombs.set(after.booleanValue() ? "On" : "Off");
		});
		final StringProperty playMusic = new SimpleStringProperty(gameControl().music.get().name);
		gameControl().music.addListener((observable, before, after) -> {
			playMusic.set(after.name);
		});

		// Level choices are 1 up to GamePane.MAX_LEVEL inclusive, produced by counting up from 1.
		setupSelectors.add(new Selector(gameControl().startLevel, textRow("Level", gameControl().startLevel, 10.0),
			Stream.iterate(1, value -> value + 1).limit(GamePane.MAX_LEVEL).collect(Collectors.toList())));
		setupSelectors.add(new Selector(gameControl().maxLines, textRow("Lines", maxLines, 10.0),
			Arrays.asList(Integer.MAX_VALUE, 5, 10, 25, 50)));
		setupSelectors.add(new Selector(gameControl().height, textRow("Height", gameControl().height, 10.0),
			Arrays.asList(0, 3, 6, 9, 12)));
		setupSelectors.add(new Selector(gameControl().timeLimit, textRow("Time limit", timeLimit, 10.0),
			Arrays.asList(Integer.MAX_VALUE, 1, 2, 5, 10)));
		setupSelectors.add(new Selector(gameControl().bombs, textRow("Bombs", bombs, 10.0),
			Arrays.asList(true, false)));
		setupSelectors.add(new Selector(gameControl().music, textRow("Music", playMusic, 10.0),
			GamePane.MUSIC_SOUNDS));
		// Each row's height follows the band's minimum height, so the band always covers exactly
		// one row.
		setupSelectors.forEach(selector -> {
			setup.getChildren().add(selector.region);
			selector.region.prefHeightProperty().bind(selectorPane.minHeightProperty());
		});
		selectorPane.minWidthProperty().bind(setupTop.widthProperty());
		// Band height is the setup area split evenly among the selectors, six here.
		selectorPane.minHeightProperty().bind(setupPane.heightProperty().divide(setupSelectors.size()));

		final FlowPane nextBricksPane = new FlowPane();
		gameComponents.put(statusPane.centerProperty(), nextBricksPane);
		// Mapping the top slot to null clears the brick grid of the setup view during play.
		gameComponents.put(statusPane.topProperty(), null);
		nextBricksPane.setAlignment(Pos.CENTER);
		// The next brick preview replaces the panel's content each time GameControl supplies a new
		// node; null leaves it empty.
		gameControl().nextBricks.addListener((observable, oldValue, newValue) -> {
			nextBricksPane.getChildren().clear();
			if (newValue != null) {
				nextBricksPane.getChildren().add(newValue);
			}
		});

		final int margin = CELL_DIM / 10;
		final VBox gameInfo = new VBox();
		gameComponents.put(statusPane.bottomProperty(), gameInfo);
		gameInfo.prefWidthProperty().bind(nextBricksPane.widthProperty());
		gameInfo.getChildren().add(textRow("Level", gameControl().level, margin));
		gameInfo.getChildren().add(textRow("Lines", gameControl().totalLines, margin));
		gameInfo.getChildren().add(textRow("Bricks", gameControl().bricksDropped, margin));
		gameInfo.getChildren().add(textRow("Points", gameControl().points, margin));
		// The larger margin after Time and Quadrups separates the statistic groups.
		gameInfo.getChildren().add(textRow("Time", gameControl().elapsedTime, 6 * margin));
		gameInfo.getChildren().add(textRow("Singles", gameControl().lines[0], margin));
		gameInfo.getChildren().add(textRow("Doubles", gameControl().lines[1], margin));
		gameInfo.getChildren().add(textRow("Triples", gameControl().lines[2], margin));
		gameInfo.getChildren().add(textRow("Quadrups", gameControl().lines[3], 6 * margin));

		// game view buttons:
		gameComponents.put(buttonPanes[0].centerProperty(), button("rotate", () -> gamePane.rotate(1)));
		final Button dropButton = button("drop", null);
		gameComponents.put(buttonPanes[5].centerProperty(), dropButton);
		// Touch holds the fast drop only while the finger is down, whereas a mouse click toggles
		// it on or off.
		dropButton.setOnTouchPressed(touchEvent -> {
			gameControl().fastDrop.set(true);
		});
		dropButton.setOnTouchReleased(touchEvent -> {
			gameControl().fastDrop.set(false);
		});
		// mouse clicks toggle the fast drop:
		dropButton.setOnMouseClicked(mouseEvent -> {
			gameControl().fastDrop.set(! gameControl().fastDrop.get());
		});
		final ToggleButton breakButton = new ToggleButton(null, new ImageView(Main.image("buttons/break.png")));
		breakButton.setBackground(Background.EMPTY);
		gameComponents.put(buttonPanes[1].centerProperty(), breakButton);
		// Any change of the toggle flips the pause state through triggerPause, so the toggle's
		// selection itself is not what decides paused or running.
		breakButton.selectedProperty().addListener((observable, before, after) -> {
			gameControl().status.set(gameStatus().triggerPause());
			// give the focus back for keyboard control:
			requestFocus();
		});
		gameComponents.put(buttonPanes[3].centerProperty(), button("left", () -> gamePane.move(-1)));
		gameComponents.put(buttonPanes[4].centerProperty(), button("right", () -> gamePane.move(1)));
		gameComponents.put(buttonPanes[2].centerProperty(), button("cancel", () -> switcher.changeToSetupView(null)));

		// setup view buttons:
		setupComponents.put(buttonPanes[0].centerProperty(), button("up", () -> changeSelector(setupSelectors.size() - 1)));
		setupComponents.put(buttonPanes[1].centerProperty(), button("down", () -> changeSelector(1)));
		final Button connectButton = button("connect", () -> {
			connectorPane.triggerAppearance();
		});
		final Button detachButton = button("detach", () -> connector.disconnect());
		connectButton.visibleProperty().bind(connector.connected.not());
		detachButton.visibleProperty().bind(connector.connected);
		// Connect and detach share one slot, and their visibility bindings show exactly one of
		// them depending on the connection.
		setupComponents.put(buttonPanes[2].centerProperty(), new StackPane(connectButton, detachButton));
		// Next and previous act on whichever selector is currently highlighted.
		setupComponents.put(buttonPanes[4].centerProperty(), button("next", () -> currentSelector.nextValue()));
		setupComponents.put(buttonPanes[3].centerProperty(), button("previous", () -> currentSelector.previousValue()));

		// start game:
		setupComponents.put(buttonPanes[5].centerProperty(), button("start", () -> {
			// The current time serves as the seed, which startGame also sends to the opponent.
			startGame(System.currentTimeMillis(), false);
		}));

		// Bar beside the board showing the opponent's height; its width is fixed at half a cell by
		// binding max to min, and its height is animated through minHeight.
		final Region opponentHeight = new Region();
		gamePane.getChildren().add(opponentHeight);
		opponentHeight.setBackground(new Background(new BackgroundImage(Main.image("bricks/brick03.png"),
			BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT,
			BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT
		)));
		opponentHeight.maxWidthProperty().bind(opponentHeight.minWidthProperty());
		opponentHeight.setMinWidth(CELL_DIM * 0.5);
		opponentHeight.maxHeightProperty().bind(opponentHeight.minHeightProperty());
		opponentHeight.translateXProperty().bind(gamePane.widthProperty().divide(2).add(CELL_DIM * 0.8));
		// Vertical offset is half the free space above the bar, so the bar stays centred as it
		// grows.
		opponentHeight.translateYProperty().bind(gamePane.heightProperty().subtract(opponentHeight.heightProperty()).divide(2));
		opponentHeight.setMinHeight(0);
		opponentHeight.visibleProperty().bind(connector.connected);
		connector.opponentHeight.addListener((observable, before, after) -> {
			// Height animates over 200 ms to the reported rows times the cell size, for example 5
			// rows become 5 * CELL_DIM pixels.
			new Timeline(new KeyFrame(Duration.millis(200), new KeyValue(opponentHeight.minHeightProperty(), after.intValue() * CELL_DIM))).play();
		});

		setOnKeyPressed(event -> {
			// The setup view counts as active while the setup pane occupies the centre slot.
			if (statusPane.getCenter() == setupPane) {
				if (event.getCode() == KeyCode.G) {
					startGame(System.currentTimeMillis(), false);
				} else if (event.getCode() == KeyCode.DOWN) {
					changeSelector(1);
				} else if (event.getCode() == KeyCode.UP) {
					changeSelector(setupSelectors.size() - 1);
				} else if (event.getCode() == KeyCode.RIGHT) {
					currentSelector.nextValue();
				} else if (event.getCode() == KeyCode.LEFT) {
					currentSelector.previousValue();
				} else if (event.getCode() == KeyCode.C && ! connector.connected.get()) {
					connectorPane.triggerAppearance();
				} else if (event.getCode() == KeyCode.D && connector.connected.get()) {
					connector.disconnect();
				}
			} else {
				if (event.getCode() == KeyCode.DOWN) {
					// Down sets fast drop only while held; the release handler clears it again.
					gameControl().fastDrop.set(true);
				} else if (event.getCode() == KeyCode.B) {
					gameControl().status.set(gameStatus().triggerPause());
				} else if (event.getCode() == KeyCode.C) {
					switcher.changeToSetupView(null);
				} else if (event.getCode() == KeyCode.UP) {
					gamePane.rotate(1);
				} else if (event.getCode() == KeyCode.RIGHT) {
					gamePane.move(1);
				} else if (event.getCode() == KeyCode.LEFT) {
					gamePane.move(-1);
				}
			}
			// prevent moving focus around:
			event.consume();
		});

		setOnKeyReleased(event -> {
			if (event.getCode() == KeyCode.DOWN) {
				gameControl().fastDrop.set(false);
			}
		});

		// Setup nodes start collapsed so the first switch to the setup view scales them in.
		setupComponents.values().stream().filter(component -> component != null).forEach(component -> component.setScaleY(0));
		currentSelector = setupSelectors.get(0);

		// The band may not exceed one selector row of the setup column's height.
		selectorPane.maxHeightProperty().bind(setup.heightProperty().divide(setupSelectors.size()));

		Platform.runLater(() -> gamePane.message("Quadrup", true, false, onFinished -> {
			/* setup game: */ switcher.changeToSetupView(event -> {
				/* initialize selector: */ changeSelector(0);
				/* now the game window has the focus: */ requestFocus();
			});
		}));
	}

	/**
	 * Starts a game from the setup view, either locally or after the opponent's start was
	 * accepted; locally started games are also announced to the opponent and rolled back if it
	 * does not answer.
	 */
	private void startGame(long randomSeed, boolean externallyTriggered) {
		if (! externallyTriggered) {
			synchronized (gameControl()) {
				// A local start is ignored unless the game is stopped; the lock on GameControl
				// serialises it against an incoming start.
				if (! gameStatus().isStopped()) {
					return;
				}
				// Clearing the game over first keeps the status listener from treating the change
				// as a finished game.
				gameControl().gameOver.set(null); // status will immediately be set to running
				gameControl().status.set(GameStatus.running);
				if (connector.connected.get()) {
					if (! connector.sendStartGameMessage(randomSeed)) {
						gameControl().status.set(GameStatus.stopped);
						gamePane.message("Not started", true, false, null);
						return;
					}
				}
			}
		}
		// Reset happens for both local and remote starts, before the view switch.
		connector.opponentHeight.set(0);
		gameControl().nextBricks.set(null);
		/* start game: */ switcher.changeToGameView(onFinished -> gameControl().startGame(randomSeed));
	}

	private interface SwitchView {
		void changeToSetupView(EventHandler onFinished);
		void changeToGameView(EventHandler onFinished);
	}

	private void addChild(Node child, Section section) {
		// Spans the child over the section's cells, so its top-left cell and size in cells match
		// the dimmed area.
		add(child, section.upperLeftX, section.upperLeftY, section.width, section.height);
	}

	/**
	 * Image-only button loaded from buttons/<name>.png; the action runs when the button becomes
	 * armed, on press rather than on release.
	 */
	private Button button(final String name, final Runnable onArmed) {
		final Button button = new Button(null, new ImageView(
			Main.image("buttons/" + name + ".png")
		));
		button.setBackground(Background.EMPTY);
		if (onArmed != null) {
			button.armedProperty().addListener((observable, wasArmed, isArmed) -> {
				if (isArmed) {
					onArmed.run();
				}
			});
		}
		return button;
	}

	/**
	 * Row with a fixed label anchored left and a live value anchored right, both 20 px from the
	 * edges and raised by the bottom margin.
	 */
	private Region textRow(String text, ObservableValue prop, double bottomMargin) {
		final Text left = textPane(new SimpleStringProperty(text));
		AnchorPane.setBottomAnchor(left, bottomMargin);
		AnchorPane.setLeftAnchor(left, 20.0);
		final Text right = textPane(prop);
		AnchorPane.setRightAnchor(right, 20.0);
		AnchorPane.setBottomAnchor(right, bottomMargin);
		return new AnchorPane(left, right);
	}

	/**
	 * Creates a text node showing the value and animates every later change: it squashes
	 * vertically over 150 ms, takes the current value, then expands again with the reversed
	 * interpolator.
	 */
	private Text textPane(ObservableValue text) {
		final Text component = TextUtils.text(String.valueOf(text.getValue()));
		text.addListener((observable, before, after) -> {
			synchronized (ControlPane.this) {
				final ScaleTransition scale = new ScaleTransition(Duration.millis(150), component);
				scale.setFromX(1);
				scale.setToX(1);
				scale.setFromY(1);
				scale.setToY(0);
				scale.setInterpolator(AnimationUtils.SINUS);
				scale.setOnFinished(event -> {
					// The text is read from the observable at the end of the squash, so several
					// quick changes all show the newest value.
					component.setText(String.valueOf(observable.getValue()));
					scale.setInterpolator(AnimationUtils.reverse(scale.getInterpolator()));
					// Clearing the handler before replaying keeps the expansion from starting
					// another squash.
					scale.setOnFinished(null);
					scale.play();
				});
				scale.play();
			}
		});
		return component;
	}

	private ImageView brick() {
		return new ImageView(GamePane.BACKGROUND_IMAGE);
	}

	private GameControl gameControl() {
		return gamePane.gameControl;
	}

	private GameStatus gameStatus() {
		return gameControl().status.get();
	}

	/**
	 * Moves the highlight by a non-negative step, wrapping with a modulo: 1 goes down, 0
	 * reselects, and size minus one goes up, for example from index 0 with six selectors to 5.
	 */
	private void changeSelector(int direction) {
		currentSelector.region.setEffect(null);
		int selectorIndex = (setupSelectors.indexOf(currentSelector) + direction) % setupSelectors.size();
		final Region selectorPane = (Region) lookup("#selectorPane");
		currentSelector = setupSelectors.get(selectorIndex);
		// The band slides over 200 ms to index times one row of its parent's height, and the text
		// shadow is put on the new row only when it arrives.
		new Timeline(new KeyFrame(Duration.millis(200),
			event -> currentSelector.region.setEffect(TEXT_SHADOW),
			new KeyValue(selectorPane.translateYProperty(), selectorIndex
				* selectorPane.getParent().getBoundsInLocal().getHeight() / setupSelectors.size())
		)).play();
	}

}
