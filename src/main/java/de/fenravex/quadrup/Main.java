/*
 * Builds and shows the game window: a bottom-centred StackPane holding the control pane, a
 * full-screen-only close button and a footer label, scaled down as a whole when the scene is
 * narrower than 1920 pixels. The nested helpers are shared by the rest of the program. Images and
 * sounds are loaded from class-path resources once and cached in static maps, while TextUtils
 * supplies the common fonts and effects, Counter fires callbacks on exact values, and
 * AnimationUtils builds interpolators and delayed animations.
 */
package de.fenravex.quadrup;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleFunction;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Main extends Application {
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		Group root = new Group();
		final StackPane scenePane = new StackPane();
		scenePane.setAlignment(Pos.BOTTOM_CENTER);
		root.getChildren().add(scenePane);

		ControlPane controlPane = new ControlPane();
		// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the control pane keeps its
		// preferred size instead of being stretched to fill the StackPane.
		controlPane.setMaxWidth(Double.NEGATIVE_INFINITY);
		controlPane.setMaxHeight(Double.NEGATIVE_INFINITY);
		scenePane.getChildren().add(controlPane);

		// raw type, so it can serve both as mouse and as window close handler
		EventHandler onApplicationClose = e -> {
			// The control pane is disconnected before System.exit, because exiting ends the JVM at
			// once.
			controlPane.disconnect();
			System.exit(0);
		};

		// exit button
		ImageView closeButton = new ImageView(image("buttons/close.png"));
		// Children sit at bottom centre, so half the pane width, minus half the image width, minus
		// one cell moves the button to one cell in from the right edge.
		closeButton.translateXProperty().bind(scenePane.widthProperty().divide(2)
				.add(-closeButton.getImage().getWidth() / 2.0).subtract(GamePane.CELL_DIM));
		// Moving up by the full pane height and back down by the image height plus one cell leaves
		// the button one cell below the top edge.
		closeButton.translateYProperty().bind(scenePane.heightProperty().multiply(-1)
				.add(closeButton.getImage().getHeight()).add(GamePane.CELL_DIM));
		closeButton.visibleProperty().bind(primaryStage.fullScreenProperty());
		closeButton.setOnMouseClicked(onApplicationClose::handle);
		scenePane.getChildren().add(closeButton);

		// copyright footer
		Label copyright = new Label("(c) 2016 by Sample Studio");
		copyright.setFont(new Font(TextUtils.TEXT_FONT.getFamily(), GamePane.CELL_DIM / 2));
		copyright.setTextFill(TextUtils.brown);
		copyright.setEffect(TextUtils.TEXT_SHADOW);
		copyright.setTranslateY(-5d);
		// Centres the label horizontally over the control pane's width, then nudges it 5 pixels to
		// the left.
		copyright.translateXProperty().bind(controlPane.widthProperty().subtract(copyright.widthProperty()).divide(2)
				.add(-5));
		scenePane.getChildren().add(copyright);

		// get screen size
		double fullScreenWidth = Screen.getPrimary().getVisualBounds().getWidth();
		double maxWidth = 1920; // full hd as basic size

		final Scene scene = new Scene(root, 800, 450);
		scene.setFill(Color.GRAY);

		// scaling
		scenePane.scaleYProperty().bind(scenePane.scaleXProperty());
		// The unscaled pane is made as large as the scene divided by the scale, so it still covers
		// the scene once scaled. For example, a 960-wide scene at scale 0.5 gives a width of 1920.
		scenePane.minWidthProperty().bind(scene.widthProperty().divide(scenePane.scaleXProperty()));
		scenePane.minHeightProperty().bind(scene.heightProperty().divide(scenePane.scaleYProperty()));
		// this is for having the left-corner unscaled (0/0) when scaling
		scenePane.translateXProperty().bind(scenePane.minWidthProperty().divide(2)
				.multiply(scenePane.scaleXProperty().subtract(1)));
		scenePane.translateYProperty().bind(scenePane.minHeightProperty().divide(2)
				.multiply(scenePane.scaleYProperty().subtract(1)));

		// now set scale correctly
		scenePane.setScaleX(Math.min(1, scene.getWidth() / maxWidth));
		scene.widthProperty().addListener((observable, oldValue, newValue) -> {
			scenePane.setScaleX(Math.min(1, newValue.doubleValue() / maxWidth));
			// When the window grows to exactly the screen's visual width, full screen is requested
			// again on a later pulse rather than inside the listener.
			if (newValue.doubleValue() == fullScreenWidth)
				Platform.runLater(() -> {
					primaryStage.setFullScreen(true);
				});
		});
		primaryStage.setFullScreen(true);

		primaryStage.setTitle("Quadrup");
		primaryStage.getIcons().add(image("logo.png"));
		primaryStage.setScene(scene);
		// Closing the window takes the same route as the close button: disconnect, then exit.
		primaryStage.onCloseRequestProperty().set(onApplicationClose);
		primaryStage.show();
	}

	/**
	 * Cache of loaded images, keyed by their path below "images/".
	 */
	private static final Map<String, Image> images = new HashMap<>();

	/**
	 * Results are cached per path. A resource that is not found yields a 1x1 blank WritableImage,
	 * which is cached as well, so a later call returns the same placeholder. An IOException from
	 * closing the stream is rethrown unchecked.
	 */
	public static Image image(String path) {
		Image image = images.get(path);
		if (image != null) {
			return image;
		}
		try (InputStream stream = resourceStream("images/" + path)) {
			image = Optional.ofNullable(stream).map(Image::new).orElseGet(() -> {
				return new WritableImage(1, 1);
			});
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		images.put(path, image);
		return image;
	}

	private static URL resource(String path) {
		return Main.class.getResource(path);
	}

	private static InputStream resourceStream(String path) {
		return Main.class.getResourceAsStream(path);
	}

	// ////////////////////////////////////////////////////////
	// utility classes
	// ////////////////////////////////////////////////////////

	public static class TextUtils {
		private static final Paint messageBackground = new LinearGradient(0d, 0d, 0d, 1d, true, CycleMethod.NO_CYCLE,
				new Stop[] { new Stop(0, Color.web("#8A4633")), new Stop(0.2, Color.web("#c19e67")),
						new Stop(0.4, Color.web("#f0e8ba")), new Stop(1, Color.web("#ecda16")), });

		private static final Color brown = Color.web("#7c2e1d");
		public static final Font TEXT_FONT = Font.loadFont(Main.resourceStream("fonts/comic_sans_ms_bold.ttf"), 40);

		private static final InnerShadow textInnerShadow = new InnerShadow();

		static {
			textInnerShadow.setOffsetX(4d);
			textInnerShadow.setOffsetY(4d);
			textInnerShadow.setColor(brown);
		}

		private static final Font messageFont = Font.loadFont(Main.resourceStream("fonts/janda_manatee_solid.ttf"), 90);
		public static final Effect TEXT_SHADOW = new DropShadow(30d, 0, 0, Color.web("#cecece"));

		// methods

		public static Text text(String text) {
			Text node = new Text(text);
			node.setFont(TEXT_FONT);
			node.setEffect(textInnerShadow);
			return node;
		}

		/**
		 * Large headline text, filled with the vertical gradient and outlined in brown.
		 */
		public static Text message(String text) {
			Text node = new Text(text);
			node.setFont(messageFont);
			node.setFill(messageBackground);
			node.setStroke(brown);
			node.setStrokeWidth(3);
			return node;
		}
	}

	/**
	 * Sounds
	 */
	public static abstract class Sound {

		public abstract void play();

		public abstract void stop();

		public static class MusicDef {
			public final String name;
			public final String path;
			public final Duration repeatAt;

			public MusicDef(String name, String path, Duration repeatAt) {
				this.name = name;
				this.path = path;
				this.repeatAt = repeatAt;
			}
		}

		/**
		 * Music and effect sounds share this one cache: music is keyed by its path and effects by
		 * their name.
		 */
		private static final Map<String, Sound> sounds = new HashMap<>();
		public static final Sound NONE = new Sound() {

			@Override
			public void play() {
			};

			@Override
			public void stop() {
			};
		};

		/**
		 * A definition with a null path yields NONE, whose play and stop do nothing. Otherwise one
		 * player per path is created on first use and reused afterwards.
		 */
		public static Sound music(MusicDef music) {
			if (music.path == null)
				return NONE;

			Sound sound = sounds.get(music.path);
			if (sound == null) {
				MediaPlayer musicPlayer = new MediaPlayer(new Media(resource("sound/music/" + music.path + ".mp3").toExternalForm()));
				// At the end of the media the player seeks back to repeatAt instead of the start,
				// so a loop can skip an intro.
				musicPlayer.setOnEndOfMedia(() -> musicPlayer.seek(music.repeatAt));
				sound = new Sound() {

					@Override
					public void play() {
						// Each play resets the start time to zero.
						musicPlayer.setStartTime(Duration.ZERO);
						musicPlayer.play();
					}

					@Override
					public void stop() {
						// Stop fades the volume to 0 over 1500 ms, then stops the player and
						// restores the volume captured here, so the next play is heard at the old
						// level.
						double volume = musicPlayer.getVolume();
						new Timeline(
								new KeyFrame(Duration.millis(1500), onFinished -> {
									musicPlayer.stop();
									musicPlayer.setVolume(volume);
								},
										new KeyValue(musicPlayer.volumeProperty(), 0))).play();
					}
				};
				sounds.put(music.path, sound);
			}

			return sound;
		}
		
		/**
		 * Loads sound/<name>.mp3 as an AudioClip the first time, then reuses the cached wrapper.
		 */
		public static Sound sound(String name) {
			Sound sound = sounds.get(name);
			if (sound == null) {
				AudioClip clip = new AudioClip(resource("sound/" + name + ".mp3").toExternalForm());
				sound = new Sound() {

					@Override
					public void play() {
						clip.play();
					}

					@Override
					public void stop() {
						clip.stop();
					}
				};
				sounds.put(name, sound);
			}

			return sound;
		}
	}

	/**
	 * Holds an integer and runs the callback registered for the exact value it lands on. For
	 * example, new Counter(2).withOnZero(r) followed by dec() twice runs r on the second call.
	 * Each value holds one callback, and a later registration replaces the earlier one.
	 */
	public static class Counter {
		private AtomicInteger value;
		private Map<Integer, Runnable> onValue = new HashMap<>();

		public Counter(int initialValue) {
			value = new AtomicInteger(initialValue);
		}

		public synchronized Counter withOnValue(int value, Runnable onValue) {
			this.onValue.put(value, onValue);
			return this;
		}

		public synchronized Counter withOnZero(Runnable onZero) {
			return withOnValue(0, onZero);
		}

		public synchronized void inc() {
			inc(1);
		}

		public synchronized void inc(int value) {
			valueChanged(this.value.addAndGet(value));
		}

		public synchronized void dec() {
			dec(1);
		}

		public synchronized void dec(int value) {
			valueChanged(this.value.addAndGet(-value));
		}

		public synchronized void set(int value) {
			this.value.set(value);
			valueChanged(value);
		}

		/**
		 * This read is not synchronized and relies on the AtomicInteger alone.
		 */
		public int get() {
			return value.get();
		}

		/**
		 * The callback runs while this counter's lock is held.
		 */
		private synchronized void valueChanged(int newValue) {
			Runnable r = onValue.get(newValue);
			if (r != null)
				r.run();
		}
	}

	public static class AnimationUtils {
		// utility methods
		public static final Interpolator SINUS = interpolator(x -> Math.sin(x * Math.PI / 2));

		public static Interpolator interpolator(DoubleFunction<Double> interpolation) {
			return new Interpolator() {
				@Override
				public final double curve(double t) {
					return interpolation.apply(t);
				}
			};
		}

		/**
		 * Mirrors the curve as 1 - f(x), so it runs from 1 down to 0. Applied to SINUS, x = 0
		 * gives 1.
		 */
		public static Interpolator reverse(Interpolator interpolator) {
			return interpolator(x -> 1 - interpolator.interpolate(0d, 1d, x));
		}

		/**
		 * Returns an unstarted pause that runs the worker when it finishes. The caller must call
		 * play().
		 */
		public static Animation delayed(Duration delay, Runnable worker) {
			Animation a = new PauseTransition(delay);
			a.setOnFinished(e -> worker.run());
			return a;
		}

		/**
		 * Plays the given animation only after the pause completes.
		 */
		public static Animation delayed(Duration delay, Animation animation) {
			return new SequentialTransition(new PauseTransition(delay), animation);
		}
	}

}
