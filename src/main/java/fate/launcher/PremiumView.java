/*
 * Builds the whole launcher window on one null-layout root panel and adopts the caller's status
 * labels, progress bar, play and update buttons and season combo box into the Discover card. Five
 * page panels share one region, and page() shows exactly one of them and flags the matching
 * navigation button as active. Appearance controls write into a LauncherStyle and SeasonTheme,
 * save, tell the Scene to cross-fade, and call refresh(), which rewrites status text and walks
 * every button to push the current accent into its client properties. A 40 ms Swing timer polls
 * for theme changes and drives the animated scene, the indeterminate progress art and the live
 * preview, but only while the matching page is visible and the window is not minimised. The
 * custom-painted inner panels read style state at paint time, so a repaint is enough for them to
 * show a change.
 */
package fate.launcher;

import fate.ui.AdventureArt;
import fate.ui.BrandMark;
import fate.ui.FateButton;
import fate.ui.InterfaceAudio;
import fate.ui.OldSchoolSkin;
import fate.ui.SeasonMotion;
import fate.ui.SeasonTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicSliderUI;

/** Launcher window with the Discover, Quest board, Companion, Appearance and Help pages. */
public final class PremiumView
{
	public static final String[] THEMES = {
		"classic", "halloween", "thanksgiving", "christmas", "winter", "easter", "summer"
	};

	/**
	 * BG is the root background and the tick colour on a chosen ThemeCard; SURFACE ends the Card
	 * gradient and fills combo cells and checkbox boxes.
	 */
	private static final Color BG = new Color(0x15140f), SURFACE = new Color(0x26241e);
	/**
	 * Text and edge colours come from OldSchoolSkin so that launcher chrome and skinned widgets
	 * share one palette.
	 */
	private static final Color TEXT = OldSchoolSkin.TEXT, MUTED = OldSchoolSkin.MUTED, EDGE = OldSchoolSkin.EDGE;
	private final JFrame frame;
	/**
	 * Holds the user's accent, intensity, shade, parallax and match-colours settings; persist()
	 * writes it and refresh() reads it back into the controls.
	 */
	private final LauncherStyle style = new LauncherStyle();
	/**
	 * Every panel uses a null layout, so each child is placed by put() with fixed bounds; the five
	 * page panels are stacked at the same origin and only visibility separates them.
	 */
	private final JPanel root = new JPanel(null), home = new JPanel(null), appearance = new JPanel(null),
		companion = new JPanel(null), help = new JPanel(null), board = new JPanel(null);
	/**
	 * Insertion order fixes the order in which the nav buttons are walked, and the key set is also
	 * the list of page names page() accepts.
	 */
	private final Map<String, JButton> navigation = new LinkedHashMap<>();
	/**
	 * The caller's combo box; its selected index is read as a position in SeasonTheme.CHOICES, so
	 * both lists must stay in the same order.
	 */
	private final JComboBox<String> selector;
	/**
	 * The caller's save callback, run after any change to SeasonTheme state (motion, preference,
	 * reset); style settings are saved separately through persist().
	 */
	private final Runnable originalSave;
	/**
	 * heading and subheading receive the per-page copy in page(); selected is the title line
	 * inside the live preview strip, rewritten by refresh().
	 */
	private final JLabel heading = label("", 28, TEXT, true), subheading = label("", 12, MUTED, false),
		selected = label("", 16, TEXT, true);
	/**
	 * Created in the constructor before setupAppearance() places it in the controls card; its
	 * label always mirrors SeasonTheme.effects().
	 */
	private final JButton effects;
	private final Scene scene = new Scene();
	/**
	 * Fires every 40 ms, 25 times a second; it is stopped either by close() or when the window
	 * reports windowClosed.
	 */
	private final Timer timer;
	/**
	 * Labels built by accentLabel(); a JLabel keeps the foreground it was given, so refresh()
	 * recolours each of these whenever the accent changes.
	 */
	private final List<JComponent> accents = new ArrayList<>();
	/**
	 * paintedTheme is the resolved theme the timer last refreshed for; starting empty makes the
	 * first tick refresh whenever resolved() returns a non-empty key.
	 */
	private String page = "home", paintedTheme = "";
	/**
	 * 0 shows fantasy worlds, 1 holidays and 2 adventures; it also picks the pool that Surprise me
	 * draws from, and holidays are shown first.
	 */
	private int collection = 1;
	private final JPanel worldGrid = new JPanel(null), holidayGrid = new JPanel(null),
		adventureGrid = new JPanel(null);
	private JButton worldsTab, holidaysTab, adventuresTab;
	private JCheckBox matchColours, depthControl;
	private JSlider shadeControl;
	private final JLabel shadeValue = label("", 10, MUTED, false), previewStatus = label("", 10, TEXT, false);
	private PreviewStrip livePreview;
	/**
	 * Paints the state of the caller's progress bar with AdventureArt instead of showing the bar;
	 * it reads percent and indeterminate flag at each paint.
	 */
	private JComponent themedProgress;
	/**
	 * Counts the scene frames advanced, one per timer tick that passes shouldAnimate().
	 */
	public long repaintTicks;

	/**
	 * The order is required: effects must exist before setupAppearance() puts it in the controls
	 * card, wireSounds() runs after every page is built so each button gets a sound, and refresh()
	 * runs after setup so the controls it updates are assigned.
	 */
	private PremiumView(JFrame frame, JLabel statusTitle, JLabel statusText, JLabel signedState,
		JProgressBar progress, JButton play, JButton updates, JComboBox<String> nativeSeason, Runnable save)
	{
		this.frame = frame;
		selector = nativeSeason;
		originalSave = save;
		// A null-layout panel reports no useful preferred size of its own, so this fixed 1000x700
		// is what pack() sizes the frame around.
		root.setPreferredSize(new Dimension(1000, 700));
		root.setBackground(BG);
		root.setName("fate-r14-root");

		JPanel brand = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				// draw() returns a copy of the Graphics with rendering hints set, so each painter
				// disposes it afterwards and leaves the original untouched.
				Graphics2D q = draw(g);
				BrandMark.paint(q, 0, 0, 42, 46);
				q.setFont(new Font("Georgia", Font.BOLD, 24));
				q.setColor(TEXT);
				q.drawString("FATE", 51, 31);
				q.dispose();
			}
		};
		brand.setOpaque(false);
		put(root, brand, 28, 12, 170, 46);

		// keys and names are parallel arrays; button i sits at x = 210 + i * 116, so the fifth,
		// Help, starts at 674 and ends at 784, before the community button at 804.
		String[] keys = {"home", "board", "companion", "appearance", "help"};
		String[] names = {"Discover", "Quest board", "Companion", "Appearance", "Help"};
		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			JButton nav = button(names[i], false);
			nav.setName("nav-" + key);
			put(root, nav, 210 + i * 116, 20, 110, 34);
			// key is a fresh local on each pass, so every lambda captures its own page name rather
			// than the last one.
			nav.addActionListener(e -> page(key));
			navigation.put(key, nav);
		}

		JButton discord = button("Join Discord", false);
		discord.setName("join-discord");
		discord.putClientProperty("glyph", "community");
		put(root, discord, 804, 20, 166, 34);
		// browse() does nothing in offline preview mode and falls back to a dialog showing the
		// address if the desktop browser cannot be opened.
		discord.addActionListener(e -> browse("https://discord.gg/example-server", "FATE Discord"));

		JPanel divider = new JPanel();
		divider.setBackground(EDGE);
		put(root, divider, 28, 69, 944, 1);

		for (JPanel p : new JPanel[]{home, appearance, companion, help, board})
		{
			p.setOpaque(false);
			// Discover spans the full 944 px from x 28 so the scene can run edge to edge; the
			// other four pages are inset to 848 px starting at x 76.
			put(root, p, p == home ? 28 : 76, 82, p == home ? 944 : 848, 588);
		}

		// Discover stacks vertically: scene 0 to 292, status card 310 to 466, then three 304 px
		// tiles at 484 with 16 px gaps, all inside the page's 588 px height.
		put(home, scene, 0, 0, 944, 292);
		JButton openAppearance = tile("star", "Worlds & holidays", "Seventeen scenes. Your adventure.");
		openAppearance.setName("open-appearance");
		put(home, openAppearance, 0, 484, 304, 76);
		openAppearance.addActionListener(e -> page("appearance"));
		JButton openCompanion = tile("companion", "Your Companion", "Timers, loot and market observations.");
		openCompanion.setName("open-companion");
		put(home, openCompanion, 320, 484, 304, 76);
		openCompanion.addActionListener(e -> page("companion"));
		JButton openBoard = tile("help", "The quest board", "Release notes and official news.");
		openBoard.setName("open-board");
		put(home, openBoard, 640, 484, 304, 76);
		openBoard.addActionListener(e -> page("board"));

		Card card = new Card();
		put(home, card, 0, 310, 944, 156);
		put(card, accentLabel("FATE GAME CLIENT", 10, true), 24, 15, 210, 22);
		// These caller-owned components are only restyled and placed; the caller keeps updating
		// their text and state.
		signedState.setFont(font(11, false));
		signedState.setForeground(MUTED);
		signedState.setHorizontalAlignment(SwingConstants.RIGHT);
		put(card, signedState, 544, 15, 374, 22);
		statusTitle.setFont(font(24, true));
		statusTitle.setForeground(TEXT);
		put(card, statusTitle, 24, 42, 620, 36);
		statusText.setFont(font(12, false));
		statusText.setForeground(MUTED);
		put(card, statusText, 25, 81, 620, 26);
		themedProgress = new JComponent()
		{
			@Override protected void paintComponent(Graphics g)
			{
				Graphics2D q = draw(g);
				// The current time is passed so the indeterminate animation moves each time the
				// timer repaints this component.
				AdventureArt.progress(q, 0, 0, getWidth(), getHeight(), progress.getPercentComplete(),
					progress.isIndeterminate(), System.currentTimeMillis());
				q.dispose();
			}
		};
		themedProgress.setName("themed-update-progress");
		put(card, themedProgress, 25, 116, 620, 26);
		// Value changes and a switch of the indeterminate flag each trigger one repaint;
		// continuous indeterminate motion is driven by the timer instead.
		progress.addChangeListener(e -> themedProgress.repaint());
		progress.addPropertyChangeListener("indeterminate", e -> themedProgress.repaint());
		play.setFont(font(18, true));
		play.setName("play");
		put(card, play, 694, 49, 226, 55);
		updates.setFont(font(11, true));
		updates.putClientProperty("glyph", "update");
		updates.setName("check-updates");
		put(card, updates, 694, 114, 226, 28);

		put(root, label("FATE / YOUR NEXT CHAPTER", 10, MUTED, true), 29, 676, 430, 20);
		// The fate.preview.offline system property swaps the footer wording here and also turns
		// browse() into a no-op.
		JLabel sourceLabel = accentLabel(Boolean.getBoolean("fate.preview.offline")
			? "DESIGN AUDIT / NO ACCOUNT ACCESS" : "SIGNED CLIENT UPDATES / JAVA INCLUDED", 10, true);
		sourceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		put(root, sourceLabel, 540, 676, 432, 20);

		effects = button(SeasonTheme.effects() ? "Motion on" : "Motion off", false);
		effects.setName("effects-toggle");
		// Flipping motion saves through the caller's callback, recentres the parallax pointer so a
		// leftover offset is cleared when motion turns off, and refresh() relabels this button.
		effects.addActionListener(e ->
		{
			SeasonTheme.setEffects(!SeasonTheme.effects());
			this.originalSave.run();
			scene.resetPointer();
			refresh();
		});
		setupAppearance();
		setupCompanion();
		setupHelp();
		setupBoard();
		// Runs once after every page exists; any button added later would get no click sound
		// unless this walk runs again.
		wireSounds(root);
		frame.setContentPane(root);
		frame.pack();
		frame.setLocationRelativeTo(null);
		// page() sets the visible panel before the first pack-and-show paint, and refresh() fills
		// in the preview text and accent colours.
		page("home");
		refresh();
		timer = new Timer(40, e ->
		{
			// Catches theme changes made outside this view, such as an automatic season resolving
			// to a new key, and refreshes once per change rather than every tick.
			if (!paintedTheme.equals(style.resolved()))
			{
				paintedTheme = style.resolved();
				refresh();
			}
			if (shouldAnimate())
			{
				// Only the scene advances per tick; the ease toward the pointer and the cross-fade
				// both depend on advance() being called.
				repaintTicks++;
				scene.advance();
				scene.repaint();
			}
			// A determinate bar repaints through its change listener, but an indeterminate one
			// changes no value, so it needs a repaint on every tick while Discover is visible.
			if (page.equals("home") && progress.isIndeterminate() && frame.isShowing()
				&& frame.getState() != Frame.ICONIFIED)
			{
				themedProgress.repaint();
			}
			// The preview strip's motion is time-based, so it only needs regular repaints while
			// Appearance is visible with effects on; livePreview is null until setupAppearance()
			// assigns it.
			if (page.equals("appearance") && SeasonTheme.effects() && frame.isShowing()
				&& frame.getState() != Frame.ICONIFIED && livePreview != null)
			{
				livePreview.repaint();
			}
		});
		// With coalescing, ticks that pile up while the event thread is busy collapse into one, so
		// the scene never jumps through a burst of queued advances.
		timer.setCoalesce(true);
		timer.start();
		// windowClosed arrives after the frame is disposed, so the timer also stops when the
		// caller closes the window without calling close().
		frame.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent e)
		{
			timer.stop();
		}});
		// Lets code that holds only the root panel find this view through its client property.
		root.putClientProperty("premium-view", this);
	}

	/**
	 * The only way to build the view; the constructor installs everything into the frame as a side
	 * effect.
	 */
	public static PremiumView install(JFrame frame, JLabel statusTitle, JLabel statusText, JLabel state,
		JProgressBar progress, JButton play, JButton updates, JComboBox<String> season, Runnable save)
	{
		return new PremiumView(frame, statusTitle, statusText, state, progress, play, updates, season, save);
	}

	public String currentPage() { return page; }

	/** Scene motion runs only on Discover while the window is showing and not minimised. */
	public boolean shouldAnimate()
	{
		// Motion effects must also be enabled; with effects off the scene stays frozen on every
		// page.
		return SeasonTheme.effects() && page.equals("home") && frame.isShowing()
			&& frame.getState() != Frame.ICONIFIED;
	}

	/**
	 * Valid names are exactly the navigation keys, so page("settings") throws; a valid call shows
	 * one panel, sets the page copy and marks the matching nav button active.
	 */
	public void page(String page)
	{
		if (!navigation.containsKey(page)) throw new IllegalArgumentException("Unknown page");
		this.page = page;
		home.setVisible(page.equals("home"));
		appearance.setVisible(page.equals("appearance"));
		companion.setVisible(page.equals("companion"));
		help.setVisible(page.equals("help"));
		board.setVisible(page.equals("board"));
		String[][] copy = {
			{"Your next chapter.", "An original FATE entrance. Built around your world."},
			{"Make FATE yours.", "Choose the scene, finish and atmosphere. Everything stays on this computer."},
			{"Your session, in focus.", "Find the purple F shield in the game client. Your existing RuneLite controls stay available."},
			{"Ready when you are.", "Clear controls, verified clients and a familiar way into your account."},
			{"The quest board.", "Included launcher notes and links to the official community."}
		};
		// The copy rows follow this fixed list, not the navigation order, so "board" gives index 4
		// and the quest-board heading; a new page needs a row in both places.
		int index = Arrays.asList("home", "appearance", "companion", "help", "board").indexOf(page);
		heading.setText(copy[index][0]);
		subheading.setText(copy[index][1]);
		for (Map.Entry<String, JButton> entry : navigation.entrySet())
			entry.getValue().putClientProperty("active", entry.getKey().equals(page));
		root.repaint();
	}

	public void close()
	{
		// Stopping first means no tick can touch the frame after dispose(); the windowClosed
		// listener then stops it again, which has no further effect.
		timer.stop();
		frame.dispose();
	}

	/**
	 * Builds the Appearance page top to bottom: collection tabs and the classic reset, three
	 * overlapping theme grids, the live preview strip, the accent swatches, the intensity buttons
	 * and the shade, parallax, motion and season controls.
	 */
	private void setupAppearance()
	{
		worldsTab = button("Fantasy worlds / 6", false);
		worldsTab.setName("collection-worlds");
		put(appearance, worldsTab, 0, 0, 196, 32);
		worldsTab.addActionListener(e -> collection(0));
		holidaysTab = button("Holidays & seasons / 6", false);
		holidaysTab.setName("collection-holidays");
		put(appearance, holidaysTab, 208, 0, 214, 32);
		holidaysTab.addActionListener(e -> collection(1));
		adventuresTab = button("Adventures / 4", false);
		adventuresTab.setName("collection-adventures");
		put(appearance, adventuresTab, 434, 0, 204, 32);
		adventuresTab.addActionListener(e -> collection(2));
		JButton classic = button("Classic FATE", false);
		classic.setName("reset-classic");
		put(appearance, classic, 650, 0, 198, 32);
		classic.addActionListener(e -> choose("classic"));

		worldGrid.setOpaque(false);
		holidayGrid.setOpaque(false);
		adventureGrid.setOpaque(false);
		put(appearance, worldGrid, 0, 42, 848, 194);
		put(appearance, holidayGrid, 0, 42, 848, 194);
		put(appearance, adventureGrid, 0, 42, 848, 194);
		// Worlds and holidays use three 272 px columns, adventures two 416 px columns; a card goes
		// at x = (i % columns) * (width + 16), y = (i / columns) * 104, so holiday 4 lands at
		// (288, 104) and adventure 3 at (432, 104).
		for (int group = 0; group < 3; group++)
		{
			String[] names = group == 0 ? LauncherStyle.REALMS : group == 1
				? LauncherStyle.HOLIDAYS : LauncherStyle.ADVENTURES;
			JPanel target = group == 0 ? worldGrid : group == 1 ? holidayGrid : adventureGrid;
			int columns = group == 2 ? 2 : 3, width = group == 2 ? 416 : 272;
			for (int i = 0; i < names.length; i++)
			{
				String key = names[i];
				ThemeCard tile = new ThemeCard(key);
				tile.setName("theme-" + key);
				put(target, tile, (i % columns) * (width + 16), (i / columns) * 104, width, 90);
				tile.addActionListener(e -> choose(key));
			}
		}
		// Needs all three tabs and grids to exist, since collection() sets their visibility and
		// active flags.
		collection(1);

		livePreview = new PreviewStrip();
		livePreview.setName("live-scene-preview");
		put(appearance, livePreview, 0, 242, 848, 98);
		put(livePreview, accentLabel("LIVE PREVIEW / LAUNCHER + LOGIN", 9, true), 18, 7, 350, 20);
		put(livePreview, selected, 18, 30, 520, 29);
		put(livePreview, previewStatus, 18, 63, 520, 23);
		JButton random = button("Surprise me", false);
		random.setName("random-scene");
		put(livePreview, random, 560, 21, 126, 36);
		random.addActionListener(e ->
		{
			String[] inCollection = collection == 1 ? LauncherStyle.HOLIDAYS
				: collection == 2 ? LauncherStyle.ADVENTURES : LauncherStyle.REALMS;
			// at is -1 when the current theme is outside this pool, and any card may be drawn;
			// otherwise, for six scenes with at = 2, nextInt(5) gives 0 to 4 and (3 to 7) % 6
			// yields 3, 4, 5, 0 or 1, skipping 2.
			int at = Arrays.asList(inCollection).indexOf(style.resolved());
			// Never picks the scene that is already showing
			int pick = at < 0 ? new Random().nextInt(inCollection.length)
				: (at + 1 + new Random().nextInt(inCollection.length - 1)) % inCollection.length;
			choose(inCollection[pick]);
		});
		JButton full = button("Full preview", true);
		full.setName("theme-preview");
		put(livePreview, full, 698, 21, 132, 36);
		full.setFont(font(11, true));
		// Full preview only switches to Discover, where the animated scene shows the chosen look
		// at full size.
		full.addActionListener(e -> page("home"));

		Card colours = new Card();
		put(appearance, colours, 0, 352, 414, 100);
		put(colours, accentLabel("BUTTON COLOURS", 9, true), 16, 9, 144, 21);
		matchColours = new JCheckBox("Match this scene", style.matchTheme);
		matchColours.setName("match-theme");
		matchColours.setOpaque(false);
		matchColours.setForeground(TEXT);
		matchColours.setFont(font(11, true));
		styleCheck(matchColours);
		put(colours, matchColours, 240, 7, 160, 25);
		// Turning matching on does not recompute the accent here; it takes effect the next time a
		// scene is chosen.
		matchColours.addActionListener(e ->
		{
			style.matchTheme = matchColours.isSelected();
			persist();
			refresh();
		});
		// Swatch i sits at x = 16 + i * 64 with a 59 px width; ACCENTS supplies its label and
		// COLORS, read by the same index, its dot colour.
		for (int i = 0; i < LauncherStyle.ACCENTS.length; i++)
		{
			int index = i;
			JButton swatch = new JButton(LauncherStyle.ACCENTS[i])
			{
				@Override
				protected void paintComponent(Graphics g)
				{
					Graphics2D q = draw(g);
					OldSchoolSkin.frame(q, 0, 0, getWidth(), getHeight(), getModel().isRollover(),
						getModel().isPressed(), SeasonTheme.accentIndex() == index, true, style.accent());
					q.setColor(LauncherStyle.COLORS[index]);
					q.fillOval(getWidth() / 2 - 7, 10, 14, 14);
					q.setFont(font(10, true));
					center(q, getText(), 43, getWidth());
					if (SeasonTheme.accentIndex() == index || hasFocus())
						q.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
					q.dispose();
				}
			};
			plain(swatch);
			swatch.setName("accent-" + i);
			swatch.getAccessibleContext().setAccessibleName(LauncherStyle.ACCENTS[i] + " accent");
			put(colours, swatch, 16 + i * 64, 36, 59, 57);
			// Picking a swatch switches matching off, so later scene changes keep the custom
			// colour until matching is turned back on.
			swatch.addActionListener(e ->
			{
				style.accent = index;
				style.matchTheme = false;
				persist();
				refresh();
			});
		}

		Card intensity = new Card();
		put(appearance, intensity, 430, 352, 418, 100);
		put(intensity, accentLabel("SCENE LOOK / COLOUR + EFFECT STRENGTH", 9, true), 16, 9, 380, 21);
		String[] levels = {"Muted", "Natural", "Vivid"};
		for (int i = 0; i < levels.length; i++)
		{
			int index = i;
			JButton level = button(levels[i], false);
			level.setName("density-" + i);
			// The level index is stored on the button, and tint() marks it active when it equals
			// style.intensity as a boxed Integer.
			level.putClientProperty("density", i);
			level.setToolTipText("Changes the artwork even with motion off. Watch the live preview above.");
			put(intensity, level, 16 + i * 130, 43, 124, 38);
			// Intensity is part of the scene's cache key, so changed() plus the repaint rebuilds
			// the artwork and cross-fades to it.
			level.addActionListener(e ->
			{
				style.intensity = index;
				persist();
				scene.changed();
				refresh();
			});
		}

		Card controls = new Card();
		put(appearance, controls, 0, 464, 848, 124);
		put(controls, label("Background shade", 11, TEXT, true), 18, 9, 120, 23);
		put(controls, shadeValue, 342, 9, 54, 23);
		// Range is 0 to 70 percent, starting at the saved shade.
		shadeControl = new JSlider(0, 70, style.shade);
		shadeControl.setName("scene-shade");
		shadeControl.setOpaque(false);
		shadeControl.setToolTipText("0%: original brightness. 70%: heavily shaded background. Text stays readable.");
		shadeControl.setUI(new BasicSliderUI(shadeControl)
		{
			@Override public void paintTrack(Graphics g)
			{
				Graphics2D q = draw(g);
				q.setColor(EDGE);
				// The full track is drawn in EDGE, then the part left of the thumb is overdrawn in
				// the accent; Math.max keeps that width at zero or more.
				q.fillRoundRect(trackRect.x, trackRect.y + trackRect.height / 2 - 2, trackRect.width, 4, 4, 4);
				q.setColor(style.accent());
				q.fillRoundRect(trackRect.x, trackRect.y + trackRect.height / 2 - 2,
					Math.max(0, xPositionForValue(slider.getValue()) - trackRect.x), 4, 4, 4);
				q.dispose();
			}

			@Override public void paintThumb(Graphics g)
			{
				Graphics2D q = draw(g);
				q.setColor(style.accent());
				// The thumb is inset 3 px on each side and kept at least 6 by 8 px on small sizes.
				q.fillRoundRect(thumbRect.x + 3, thumbRect.y + 3,
					Math.max(6, thumbRect.width - 6), Math.max(8, thumbRect.height - 6), 6, 6);
				q.dispose();
			}
		});
		put(controls, shadeControl, 140, 7, 196, 28);
		shadeControl.addChangeListener(e ->
		{
			// style and the preview update on every slider step, but the file is written only once
			// the drag ends, so dragging from 0 to 70 causes one save.
			style.shade = shadeControl.getValue();
			style.sync();
			refresh();
			if (!shadeControl.getValueIsAdjusting()) persist();
		});

		depthControl = new JCheckBox("Mouse parallax", style.depth);
		depthControl.setName("cursor-depth");
		depthControl.setOpaque(false);
		depthControl.setFont(font(11, true));
		depthControl.setForeground(TEXT);
		styleCheck(depthControl);
		depthControl.setToolTipText("Move your mouse over the Discover artwork. Motion must be on; the in-game camera never changes.");
		put(controls, depthControl, 414, 7, 172, 28);
		depthControl.addActionListener(e ->
		{
			// Toggling parallax recentres the pointer, which also clears the current offset when
			// parallax is now off.
			style.depth = depthControl.isSelected();
			persist();
			scene.resetPointer();
			refresh();
		});

		put(controls, effects, 640, 7, 188, 30);
		JButton seasonMode = button("Automatic season", false);
		seasonMode.setName("follow-season");
		seasonMode.setToolTipText("Follows the theme published by game-home.example. It does not follow your game session.");
		put(controls, seasonMode, 640, 46, 188, 30);
		// "season" is the one choice that is stored as the "auto" preference rather than a scene
		// key.
		seasonMode.addActionListener(e -> choose("season"));
		selector.setName("login-season");
		selector.setUI(new BasicComboBoxUI()
		{
			@Override protected JButton createArrowButton()
			{
				// The default arrow is replaced with a FateButton so the dropdown matches the
				// other launcher buttons.
				JButton arrow = new FateButton("v", false);
				arrow.setName("season-dropdown-arrow");
				return arrow;
			}
		});
		// A new label is built for each cell, with the selected row given a lighter background
		// than the SURFACE-coloured others.
		selector.setRenderer((list, value, index, isSelected, cellHasFocus) ->
		{
			JLabel cell = label(value, 12, TEXT, false);
			cell.setOpaque(true);
			cell.setBackground(isSelected ? new Color(0x514733) : SURFACE);
			cell.setBorder(BorderFactory.createEmptyBorder(7, 9, 7, 9));
			return cell;
		});
		selector.setBackground(SURFACE);
		selector.setBorder(BorderFactory.createLineBorder(EDGE));
		put(controls, selector, 18, 46, 275, 28);
		// Runs both for user picks and for choose()'s setSelectedIndex; with matching on, the
		// accent follows the CHOICES entry at the selected index.
		selector.addActionListener(e ->
		{
			if (style.matchTheme) style.accent = LauncherStyle.matchingAccent(SeasonTheme.CHOICES[selector.getSelectedIndex()]);
			style.sync();
			persist();
			scene.changed();
			refresh();
			// The second pass runs after pending events, so any state that other listeners on this
			// combo box change after this one is reflected in the scene and labels.
			SwingUtilities.invokeLater(() -> { scene.changed(); refresh(); });
		});
		JButton reset = button("Reset scene look", false);
		reset.setName("reset-look");
		put(controls, reset, 414, 46, 172, 30);
		reset.addActionListener(e ->
		{
			// The defaults are Natural intensity, 25 percent shade, parallax off, matching on and
			// motion on; style fields are set directly because setSelected() fires no action
			// event, and setValue(25) fires the slider's listener only if the value actually
			// changes.
			style.intensity = 1;
			style.shade = 25;
			style.depth = false;
			style.matchTheme = true;
			SeasonTheme.setEffects(true);
			shadeControl.setValue(25);
			depthControl.setSelected(false);
			persist();
			originalSave.run();
			scene.changed();
			refresh();
		});
		put(controls, label("Preview updates now. Loading and login use these settings on the next client launch.",
			10, MUTED, false), 18, 91, 810, 22);
	}

	/**
	 * Exactly one grid is visible and exactly one tab carries a true active flag; the others are
	 * set to false.
	 */
	private void collection(int value)
	{
		collection = value;
		worldGrid.setVisible(value == 0);
		holidayGrid.setVisible(value == 1);
		adventureGrid.setVisible(value == 2);
		worldsTab.putClientProperty("active", value == 0);
		holidaysTab.putClientProperty("active", value == 1);
		adventuresTab.putClientProperty("active", value == 2);
		appearance.repaint();
	}

	/**
	 * Unknown values are silently ignored; a valid one updates the selector, the SeasonTheme
	 * preference, both saves, the scene cross-fade and the labels, in that order.
	 */
	private void choose(String value)
	{
		if (!LauncherStyle.valid(value)) return;
		String persistedPreference = "season".equals(value) ? "auto" : value;
		// Only in matching mode does the accent follow the scene; a custom swatch is left alone.
		// It is set before setSelectedIndex, which can fire the selector's action listener. That
		// listener then derives the same accent.
		if (style.matchTheme) style.accent = LauncherStyle.matchingAccent(value);
		selector.setSelectedIndex(Arrays.asList(SeasonTheme.CHOICES).indexOf(persistedPreference));
		SeasonTheme.setPreference(persistedPreference);
		originalSave.run();
		persist();
		scene.changed();
		refresh();
	}

	private void persist()
	{
		// A failed write leaves the new settings active in memory for this session and only warns
		// the user.
		try { style.save(); }
		catch (IOException error)
		{
			JOptionPane.showMessageDialog(frame, "Your appearance changed for this session but could not be saved.",
				"FATE appearance", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Reads style and SeasonTheme and pushes them into text and colours; the null guards let it
	 * run before setupAppearance() has assigned those controls.
	 */
	private void refresh()
	{
		selected.setText(style.title() + (SeasonTheme.preference().equals("auto") ? " / Website season" : " / Your selection"));
		if (effects != null) effects.setText(SeasonTheme.effects() ? "Motion on" : "Motion off");
		if (matchColours != null) matchColours.setSelected(style.matchTheme);
		if (depthControl != null) depthControl.setEnabled(SeasonTheme.effects());
		shadeValue.setText(style.shade + "%");
		// intensity indexes the three level names, so intensity 2, shade 40, motion off and a
		// custom swatch read "Vivid / Shade 40% / Motion off / Custom colour".
		previewStatus.setText((new String[]{"Muted", "Natural", "Vivid"})[style.intensity]
			+ "  /  Shade " + style.shade + "%  /  " + (SeasonTheme.effects() ? "Motion on" : "Motion off")
			+ "  /  " + (style.matchTheme ? "Matched colours" : "Custom colour"));
		for (JComponent accent : accents) accent.setForeground(style.accent());
		tint(root);
		root.repaint();
	}

	/**
	 * Walks the whole tree; JButton is itself a Container, so buttons with child components are
	 * descended into as well.
	 */
	private void tint(Container container)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof JButton)
			{
				JButton button = (JButton) component;
				button.putClientProperty("accent", style.accent());
				Object density = button.getClientProperty("density");
				// Only the intensity buttons carry a density property, so only they get an active
				// flag from this line.
				if (density != null) button.putClientProperty("active", density.equals(style.intensity));
				if ("follow-season".equals(button.getName()))
					button.putClientProperty("active", SeasonTheme.preference().equals("auto"));
			}
			if (component instanceof Container) tint((Container) component);
		}
	}

	/**
	 * One icon serves all four checkbox states because it reads the enabled and selected flags
	 * from the component at paint time.
	 */
	private void styleCheck(JCheckBox check)
	{
		Icon icon = new Icon()
		{
			@Override public int getIconWidth() { return 16; }
			@Override public int getIconHeight() { return 16; }
			@Override public void paintIcon(Component c, Graphics g, int x, int y)
			{
				Graphics2D q = draw(g);
				q.translate(x, y);
				q.setColor(SURFACE);
				q.fillRoundRect(1, 1, 13, 13, 4, 4);
				// A disabled box, such as parallax while motion is off, is outlined in the muted
				// colour instead of the accent.
				q.setColor(c.isEnabled() ? style.accent() : MUTED);
				q.drawRoundRect(1, 1, 13, 13, 4, 4);
				if (((AbstractButton) c).isSelected())
				{
					q.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					q.drawLine(4, 8, 7, 11);
					q.drawLine(7, 11, 12, 5);
				}
				q.dispose();
			}
		};
		check.setIcon(icon);
		check.setSelectedIcon(icon);
		check.setDisabledIcon(icon);
		check.setDisabledSelectedIcon(icon);
	}

	private void setupCompanion()
	{
		// Each row holds a glyph key, a title and three lines of text; the third line is drawn
		// muted.
		String[][] rows = {
			{"companion", "Essentials", "Health, prayer and run energy.", "Slayer task and optional FPS.", "Read from your existing client."},
			{"time", "Timers & scrolls", "Existing RuneLite countdowns.", "Fate booster snapshots retain units.", "Custom continuous sync needs a feed."},
			{"market", "My offers + Market", "Personal offers stay separate.", "Public pages show full item names.", "Not yet a whole-market live feed."},
			{"loot", "Loot journal", "Existing Loot Tracker session data.", "Collector receipts stay separate.", "Silent auto-loot needs server support."},
			{"star", "Your playstyle", "Choose the cards you want to see.", "Keep all your other plugin settings.", "No automatic trades or bank edits."},
			{"community", "Your community", "A direct route to the FATE Discord.", "Open the invite in your browser.", "No account linking or forced joins."}
		};
		for (int i = 0; i < rows.length; i++)
		{
			String[] row = rows[i];
			Card card = new Card();
			// Cards run three to a row, 287 px apart horizontally and 215 px vertically, so card 4
			// sits at (287, 215).
			put(companion, card, (i % 3) * 287, (i / 3) * 215, 274, 199);
			JPanel icon = new JPanel()
			{
				@Override protected void paintComponent(Graphics g)
				{
					Graphics2D q = draw(g);
					// The icon colour is read at paint time, so an accent change shows on the next
					// repaint without rebuilding the card.
					q.setColor(alpha(style.accent(), 18));
					q.fillRoundRect(0, 0, 40, 40, 11, 11);
					glyph(q, row[0], 20, 20, style.accent());
					q.dispose();
				}
			};
			icon.setOpaque(false);
			put(card, icon, 18, 18, 40, 40);
			put(card, label(row[1], 17, TEXT, true), 18, 73, 238, 28);
			for (int line = 0; line < 3; line ++)
				put(card, label(row[line + 2], 11, line == 2 ? MUTED : TEXT, false), 18, 111 + line * 24, 241, 21);
		}
		Card open = new Card();
		put(companion, open, 0, 445, 848, 143);
		put(open, accentLabel("IN THE GAME CLIENT", 10, true), 22, 17, 750, 22);
		put(open, label("Open the purple F shield. Make the panel yours.", 22, TEXT, true), 22, 50, 790, 33);
		put(open, label("Companion is read-only. This launcher redesign does not add the pending server data feed.", 12, MUTED, false), 22, 99, 790, 25);
	}

	private void setupHelp()
	{
		// Each step is a number, a title and a detail line; cards are stacked 110 px apart, each
		// 94 px high.
		String[][] steps = {
			{"01", "Launch your verified client", "Use Play now on Discover. Java 11 is included in the complete launcher folder."},
			{"02", "Sign in as usual", "Dialogue heads update after sign-in. Your original login controls stay native."},
			{"03", "Choose your atmosphere", "Appearance has Fantasy worlds, Holidays & seasons and four new Adventures."}
		};
		for (int i = 0; i < steps.length; i++)
		{
			Card card = new Card();
			put(help, card, 0, i * 110, 848, 94);
			put(card, accentLabel(steps[i][0], 22, true), 20, 26, 50, 38);
			put(card, label(steps[i][1], 18, TEXT, true), 89, 15, 730, 30);
			put(card, label(steps[i][2], 12, MUTED, false), 89, 54, 730, 24);
		}
		Card fact = new Card();
		put(help, fact, 0, 344, 848, 150);
		put(fact, accentLabel("VERIFICATION, NOT GUESSWORK", 10, true), 23, 12, 790, 22);
		put(fact, label("Your client is checked before it launches.", 22, TEXT, true), 23, 41, 790, 31);
		put(fact, label("Signed updates stay in place. A changed or invalid client is refused.", 12, MUTED, false), 23, 79, 790, 23);
		JCheckBox sounds = new JCheckBox("Quiet interface sounds", InterfaceAudio.enabled());
		sounds.setName("interface-sounds");
		sounds.setOpaque(false);
		sounds.setForeground(TEXT);
		sounds.setFont(font(11, true));
		styleCheck(sounds);
		put(fact, sounds, 23, 114, 240, 26);
		sounds.setToolTipText("Optional clicks and page turns. Applies to the launcher and next launched login screen; never changes game audio.");
		sounds.addActionListener(e ->
		{
			// Enabling plays one click as immediate feedback; if saving the preference fails, the
			// box is reset to the state InterfaceAudio actually holds.
			try { InterfaceAudio.setEnabled(sounds.isSelected()); InterfaceAudio.play(false); }
			catch (IOException error)
			{
				sounds.setSelected(InterfaceAudio.enabled());
				JOptionPane.showMessageDialog(frame, "The sound preference could not be saved. Your other settings are unchanged.",
					"FATE interface sounds", JOptionPane.WARNING_MESSAGE);
			}
		});
		put(fact, label("Off by default. Game audio is separate.", 11, MUTED, false), 278, 115, 330, 23);
		JButton preview = button("Preview sound", false);
		preview.setName("sound-preview");
		put(fact, preview, 638, 112, 186, 29);
		preview.setToolTipText("Enable Quiet interface sounds first.");
		preview.addActionListener(e ->
		{
			// The preview only plays when sounds are on, otherwise it explains how to enable them.
			if (InterfaceAudio.enabled()) InterfaceAudio.play(true);
			else JOptionPane.showMessageDialog(frame, "Enable Quiet interface sounds to hear a preview.",
				"FATE interface sounds", JOptionPane.INFORMATION_MESSAGE);
		});
		JButton site = tile("help", "FATE website", "Registration guidance and support.");
		put(help, site, 0, 511, 417, 77);
		site.addActionListener(e -> browse("https://game-home.example/", "FATE website"));
		JButton talk = tile("community", "Talk to the community", "Visit discord.gg/example-server.");
		put(help, talk, 431, 511, 417, 77);
		talk.addActionListener(e -> browse("https://discord.gg/example-server", "FATE Discord"));
	}

	private void setupBoard()
	{
		put(board, label("The quest board", 30, TEXT, true), 0, 0, 630, 43);
		put(board, label("R15 launcher notes / included with this build, not a live event feed", 12, MUTED, false), 1, 44, 840, 25);
		// Each note row is a sprite key, a title and body lines; empty strings leave blank 24 px
		// gaps between paragraphs.
		String[][] notes = {
			{"fishing", "Four new horizons", "Moonlit Harbour", "Rune Sanctum", "Emberkeep", "Dwarven Forge", "", "Four original scenes, each with", "its own landscape and atmosphere."},
			{"defence", "A familiar way in", "Animated dialogue-style heads", "show your last captured look.", "", "Sign in once to capture your head.", "Native login controls unchanged.", "", "Runes show real loading progress."},
			{"magic", "Make it your own", "Choose matching button colours,", "background shade and motion.", "", "Quiet clicks and page turns are", "optional in Help. Off by default.", "", "Changes stay on this computer."}
		};
		Color ink = new Color(0x443322), fadedInk = new Color(0x5e4c34);
		for (int i = 0; i < notes.length; i++)
		{
			JPanel note = new Parchment();
			note.setName("quest-note-" + i);
			put(board, note, i * 287, 84, 274, 354);
			String sprite = notes[i][0];
			put(note, new JComponent() { @Override protected void paintComponent(Graphics g)
			{
				Graphics2D q = draw(g);
				// fishing maps to the harbour sprite and magic to the sanctum sprite; every other
				// key, including defence, uses the classic one.
				AdventureArt.sprite(q, AdventureArt.sceneSprite(
					sprite.equals("fishing") ? "moonharbor" : sprite.equals("magic") ? "runesanctum" : "classic"), 0, 0, 32);
				q.dispose();
			}}, 20, 28, 32, 32);
			put(note, label("FATE / LAUNCHER", 10, fadedInk, true), 65, 30, 185, 25);
			put(note, label(notes[i][1], 22, ink, true), 20, 77, 238, 32);
			// Body lines start at y 123 and step 24 px; the first body line uses the darker ink
			// and the rest the faded ink.
			for (int line = 2; line < notes[i].length; line++)
				put(note, label(notes[i][line], 12, line == 2 ? ink : fadedInk, false), 20, 123 + (line - 2) * 24, 237, 22);
		}
		Card next = new Card();
		put(board, next, 0, 454, 848, 134);
		put(next, accentLabel("THE NEXT CHAPTER IS YOURS", 10, true), 20, 12, 800, 22);
		put(next, label("Official updates and event schedules are posted by the FATE team.", 12, MUTED, false), 20, 42, 810, 24);
		JButton scenes = button("Explore scenes", false);
		scenes.setName("board-scenes");
		put(next, scenes, 20, 83, 249, 34);
		// The adventures tab is selected before the page switch, so Appearance opens on that
		// collection.
		scenes.addActionListener(e -> { collection(2); page("appearance"); });
		JButton community = button("Official Discord", true);
		community.setName("board-discord");
		put(next, community, 299, 83, 249, 34);
		community.addActionListener(e -> browse("https://discord.gg/example-server", "FATE Discord"));
		JButton site = button("FATE website", false);
		site.setName("board-website");
		put(next, site, 578, 83, 249, 34);
		site.addActionListener(e -> browse("https://game-home.example/", "FATE website"));
	}

	/**
	 * A note panel painted as a pinned parchment sheet: offset shadow, gradient paper, border and
	 * highlight, a rule under the title at y 111, faint lines every 23 px and a pin at top centre.
	 */
	private final class Parchment extends JPanel
	{
		Parchment()
		{
			super(null);
			setOpaque(false);
		}

		@Override protected void paintComponent(Graphics g)
		{
			Graphics2D q = draw(g);
			int w = getWidth(), h = getHeight();
			q.setColor(new Color(0, 0, 0, 110));
			q.fillRoundRect(4, 6, w - 5, h - 7, 7, 7);
			q.setPaint(new GradientPaint(0, 0, new Color(0xd9c49b), w, h, new Color(0xbba47a)));
			q.fillRoundRect(1, 1, w - 6, h - 7, 4, 4);
			q.setColor(new Color(0x79613d));
			q.drawRoundRect(1, 1, w - 7, h - 8, 4, 4);
			q.setColor(new Color(255, 244, 204, 100));
			q.drawLine(10, 7, w - 18, 7);
			q.setColor(new Color(0xa0875c));
			q.drawLine(20, 111, w - 25, 111);
			for (int y = 15; y < h - 12; y += 23)
			{
				q.setColor(new Color(105, 76, 36, 12));
				q.drawLine(8, y, w - 14, y);
			}
			q.setPaint(new GradientPaint(w / 2 - 4, 0, new Color(0xe0cc99), w / 2 + 4, 10, new Color(0x604a2e)));
			q.fillOval(w / 2 - 4, 9, 8, 8);
			q.setColor(new Color(0x5f4a2e));
			q.drawOval(w / 2 - 4, 9, 8, 8);
			q.dispose();
		}
	}

	/**
	 * Adds one click listener to every button in the tree except the two sound controls; the
	 * marker property stops a second walk from wiring a button twice.
	 */
	private void wireSounds(Container parent)
	{
		for (Component component : parent.getComponents())
		{
			if (component instanceof AbstractButton)
			{
				AbstractButton button = (AbstractButton) component;
				String name = button.getName();
				if (!"interface-sounds".equals(name) && !"sound-preview".equals(name)
					&& button.getClientProperty("fate.sound.wired") == null)
				{
					button.putClientProperty("fate.sound.wired", true);
					// name is captured when wired; nav, collection and theme buttons pass true to
					// play() and every other button passes false.
					button.addActionListener(e -> InterfaceAudio.play(name != null && (name.startsWith("nav-")
						|| name.startsWith("collection-") || name.startsWith("theme-"))));
				}
			}
			if (component instanceof Container) wireSounds((Container) component);
		}
	}

	/**
	 * Paints the current SeasonTheme artwork scaled to cover, then the shade overlay, the theme's
	 * motion at the shared SeasonMotion clock, and a dark gradient that fades from left to
	 * two-thirds width so the text labels stay readable.
	 */
	private final class PreviewStrip extends JPanel
	{
		PreviewStrip()
		{
			super(null);
			setOpaque(false);
		}

		@Override protected void paintComponent(Graphics g)
		{
			Graphics2D q = draw(g);
			try
			{
				q.clip(new java.awt.geom.RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 14, 14));
				cover(q, SeasonTheme.artwork(), 0, 0, getWidth(), getHeight());
				q.setColor(new Color(7, 5, 13, SeasonTheme.shadeAlpha()));
				q.fillRect(0, 0, getWidth(), getHeight());
				SeasonMotion.paint(q, style.resolved(), getWidth(), getHeight(), SeasonMotion.time());
				q.setPaint(new GradientPaint(0, 0, new Color(9, 7, 15, 230), getWidth() * .66f, 0, new Color(9, 7, 15, 65)));
				q.fillRect(0, 0, getWidth(), getHeight());
				q.setClip(null);
				q.setColor(alpha(style.accent(), 100));
				q.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
			}
			finally { q.dispose(); }
		}
	}

	/**
	 * The Discover hero: a fixed 208 px brand column on the left and cached, cross-fading,
	 * parallax-shifted artwork with motion and headline on the right.
	 */
	private final class Scene extends JPanel
	{
		/**
		 * background is the scaled art for the current key, previous is the art faded out from,
		 * fade counts 0 to 10 ticks, and offset eases toward the mouse target.
		 */
		private BufferedImage background, previous;
		private String key = "";
		private int fade = 10;
		private double seconds, mouseX, mouseY, offsetX, offsetY;

		Scene()
		{
			setOpaque(false);
			setName("realm-scene");
			addMouseMotionListener(new MouseMotionAdapter() { @Override public void mouseMoved(MouseEvent e)
			{
				// The pointer maps to a target of -4 to +4 px horizontally and -2.5 to +2.5 px
				// vertically; at three-quarters width the x target is (0.75 - 0.5) * 8 = 2, and
				// Math.max guards a zero size before layout.
				mouseX = ((double) e.getX() / Math.max(1, getWidth()) - .5) * 8;
				mouseY = ((double) e.getY() / Math.max(1, getHeight()) - .5) * 5;
			}});
			addMouseListener(new MouseAdapter() { @Override public void mouseExited(MouseEvent e) { resetPointer(); }});
		}

		void resetPointer()
		{
			// The target is always recentred, but the offset is cleared at once only when parallax
			// is inactive; otherwise advance() eases it back.
			mouseY = mouseX = 0;
			if (!style.depth || !SeasonTheme.effects()) offsetY = offsetX = 0;
			repaint();
		}

		/**
		 * With effects on, fade restarts at 0 and the cross-fade takes ten ticks, 400 ms; with
		 * effects off it jumps straight to the new art.
		 */
		void changed() { fade = SeasonTheme.effects() ? 0 : 10; repaint(); }

		void advance()
		{
			// Adds 0.04 s per 40 ms tick, and the offset closes 15 percent of the gap each tick,
			// so a target of 4 from 0 gives 0.6, then 1.11, then 1.54.
			seconds += 0.04;
			fade = Math.min(10, fade + 1);
			offsetX += (mouseX - offsetX) * 0.15;
			offsetY += (mouseY - offsetY) * 0.15;
		}

		@Override protected void paintComponent(Graphics g)
		{
			// Anything 208 px wide or less would leave no art column and an invalid image width,
			// so the paint is skipped.
			if (getWidth() < 209 || getHeight() < 1) return;
			Graphics2D q = draw(g);
			q.clip(new java.awt.geom.RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 21, 21));
			int split = 208, artWidth = getWidth() - split;
			Graphics2D art = (Graphics2D) q.create();
			art.translate(split, 0);
			art.clipRect(0, 0, artWidth, getHeight());
			// The scaled artwork is cached until the scene, intensity or size changes; the old one is kept for the cross-fade
			String artKey = style.resolved() + ":" + style.intensity + ":" + artWidth + ":" + getHeight();
			// The scaled artwork is rebuilt only when the scene, intensity or size changes;
			// previous keeps the old image for the fade.
			if (background == null || !key.equals(artKey))
			{
				previous = background;
				key = artKey;
				// The image is 12 px larger and drawn at -6, so parallax shifts up to ±6 px never
				// expose an edge; the pointer targets stay within ±4 px.
				background = new BufferedImage(artWidth + 12, getHeight() + 12, BufferedImage.TYPE_INT_RGB);
				Graphics2D pixels = background.createGraphics();
				pixels.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				cover(pixels, LauncherStyle.art(style.resolved()), 0, 0, background.getWidth(), background.getHeight());
				pixels.dispose();
			}
			int x = style.depth && SeasonTheme.effects() ? (int) Math.round(offsetX) : 0;
			int y = style.depth && SeasonTheme.effects() ? (int) Math.round(offsetY) : 0;
			// The old art is drawn fully opaque and the new art over it at fade / 10 opacity, so
			// at fade 3 the new scene shows at 30 percent.
			if (previous != null && fade < 10 && SeasonTheme.effects())
			{
				art.drawImage(previous, -6, -6, null);
				art.setComposite(AlphaComposite.SrcOver.derive(fade / 10f));
			}
			art.drawImage(background, -6 + x, -6 + y, null);
			// The composite is reset before the shade, motion and text so only the artwork fades.
			art.setComposite(AlphaComposite.SrcOver);
			art.setColor(new Color(7, 5, 13, SeasonTheme.shadeAlpha()));
			art.fillRect(0, 0, artWidth, getHeight());
			SeasonMotion.paint(art, style.resolved(), artWidth, getHeight(), seconds);
			// The bottom gradient starts at y 96 and darkens toward the bottom edge, behind the
			// headline lines at y 182 and 222.
			art.setPaint(new GradientPaint(0, 96, new Color(7, 5, 13, 0), 0, getHeight(), new Color(7, 5, 13, 220)));
			art.fillRect(0, 96, artWidth, getHeight() - 96);
			art.setFont(font(10, true));
			String title = style.title().toUpperCase(java.util.Locale.ROOT);
			// The pill is 24 px wider than the title text and starts at x 24, with the text at x
			// 36, giving 12 px of padding on each side.
			int pill = art.getFontMetrics().stringWidth(title) + 24;
			art.setColor(new Color(14, 8, 25, 210));
			art.fillRoundRect(24, 20, pill, 27, 8, 8);
			art.setColor(style.accent());
			art.drawString(title, 36, 38);
			String[] hero = headline(style.resolved());
			art.setColor(TEXT);
			art.setFont(OldSchoolSkin.font(36, true));
			art.drawString(hero[0], 26, 182);
			art.drawString(hero[1], 26, 222);
			art.setColor(new Color(0xddd0ed));
			art.setFont(font(12, false));
			art.drawString("Your world. Your players. Your next adventure.", 27, 263);
			art.dispose();
			// The brand column is painted on the outer Graphics after the art copy is disposed,
			// still inside the rounded clip.
			q.setPaint(new GradientPaint(0, 0, new Color(0x29251d), 0, getHeight(), new Color(0x15130f)));
			q.fillRect(0, 0, split, getHeight());
			q.setColor(alpha(style.accent(), 75));
			q.drawLine(split - 1, 0, split - 1, getHeight());
			BrandMark.paint(q, 22, 28, 164, 164);
			q.setFont(OldSchoolSkin.font(34, true));
			q.setColor(TEXT);
			center(q, "FATE", 226, split);
			q.setFont(font(9, true));
			q.setColor(style.accent());
			center(q, "YOUR NEXT CHAPTER", 254, split);
			// The clip is removed so the rounded outline can reach the outer pixel ring.
			q.setClip(null);
			q.setColor(alpha(style.accent(), 85));
			q.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 21, 21);
			q.dispose();
		}
	}

	/**
	 * A theme card painted from its key: cover-scaled art above a 27 px caption strip, the theme
	 * slot, and a check badge when this key is the saved preference.
	 */
	private final class ThemeCard extends JButton
	{
		final String key;

		ThemeCard(String key)
		{
			this.key = key;
			plain(this);
			getAccessibleContext().setAccessibleName(LauncherStyle.title(key) + " shared appearance");
			setToolTipText(LauncherStyle.title(key) + " for launcher, loading and login");
		}

		@Override protected void paintComponent(Graphics g)
		{
			Graphics2D q = draw(g);
			q.clip(new java.awt.geom.RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 12, 12));
			cover(q, LauncherStyle.art(key), 0, 0, getWidth(), getHeight() - 27);
			q.setColor(new Color(0x29261e));
			q.fillRect(0, getHeight() - 27, getWidth(), 27);
			q.setFont(font(10, true));
			q.setColor(TEXT);
			q.drawString(LauncherStyle.title(key), 10, getHeight() - 10);
			boolean chosen = SeasonTheme.preference().equals(key);
			AdventureArt.slot(q, key, 10, 12, 40, chosen);
			if (chosen)
			{
				q.setColor(style.accent());
				q.fillOval(getWidth() - 22, 10, 12, 12);
				q.setColor(BG);
				q.setStroke(new BasicStroke(1.5f));
				q.drawLine(getWidth() - 19, 16, getWidth() - 17, 18);
				q.drawLine(getWidth() - 17, 18, getWidth() - 13, 13);
			}
			q.setClip(null);
			// Chosen or focused cards get the full accent, hovered cards a semi-transparent accent
			// at alpha 160, and others the plain edge colour; chosen cards also get a 2 px stroke.
			q.setColor(chosen || hasFocus() ? style.accent()
				: getModel().isRollover() ? alpha(style.accent(), 160) : EDGE);
			q.setStroke(new BasicStroke(chosen ? 2 : 1));
			q.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 12, 12);
			q.dispose();
		}
	}

	/**
	 * A rounded panel with a diagonal gradient, an edge outline and a faint accent line under its
	 * top edge, recoloured on every repaint.
	 */
	private final class Card extends JPanel
	{
		Card() { super(null); setOpaque(false); }

		@Override protected void paintComponent(Graphics g)
		{
			Graphics2D q = draw(g);
			q.setPaint(new GradientPaint(0, 0, new Color(0x353026), getWidth(), getHeight(), SURFACE));
			q.fillRoundRect(0, 0, getWidth(), getHeight(), 15, 15);
			q.setColor(EDGE);
			q.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
			q.setColor(alpha(style.accent(), 25));
			q.drawLine(15, 1, getWidth() - 15, 1);
			q.dispose();
		}
	}

	/**
	 * Maps a resolved theme key to two headline lines; any key not listed falls through to the
	 * default pair.
	 */
	private static String[] headline(String key)
	{
		switch (key)
		{
			case "moonharbor": return new String[]{"By moonlight,", "adventure awaits."};
			case "runesanctum": return new String[]{"Ancient runes.", "A new chapter."};
			case "emberkeep": return new String[]{"Beyond the gates,", "into the flame."};
			case "dwarvenforge": return new String[]{"Beneath the mountain.", "Forge your FATE."};
			case "halloween": return new String[]{"After dark,", "FATE awakens."};
			case "thanksgiving": return new String[]{"Gather by", "the fire."};
			case "christmas": return new String[]{"A little wonder.", "A world of FATE."};
			case "winter": return new String[]{"Beyond", "the frost."};
			case "easter": return new String[]{"A fresh", "beginning."};
			case "summer": return new String[]{"Chase", "the horizon."};
			case "crimson": return new String[]{"Forged in fire.", "Made for FATE."};
			case "emerald": return new String[]{"Find your", "wild side."};
			case "sapphire": return new String[]{"Into", "the unknown."};
			case "gold": return new String[]{"Beyond", "the golden sands."};
			case "aurora": return new String[]{"Under", "northern skies."};
			default: return new String[]{"Your next chapter", "starts here."};
		}
	}

	/**
	 * A painted button with a glyph box, a title and a description; both text lines drop 1 px
	 * while pressed to give a push effect.
	 */
	private JButton tile(String iconKind, String name, String description)
	{
		JButton button = new JButton()
		{
			@Override protected void paintComponent(Graphics g)
			{
				Graphics2D q = draw(g);
				boolean over = getModel().isRollover(), down = getModel().isPressed();
				OldSchoolSkin.frame(q, 0, 0, getWidth(), getHeight(), over, down, hasFocus(), true, style.accent());
				q.setColor(alpha(style.accent(), 16));
				q.fillRoundRect(13, 18, 36, 36, 11, 11);
				glyph(q, iconKind, 31, 36, style.accent());
				q.setFont(font(13, true));
				q.setColor(TEXT);
				q.drawString(name, 61, 29 + (down ? 1 : 0));
				q.setFont(font(10, false));
				q.setColor(MUTED);
				q.drawString(description, 61, 49 + (down ? 1 : 0));
				q.dispose();
			}
		};
		plain(button);
		button.getAccessibleContext().setAccessibleName(name);
		button.getAccessibleContext().setAccessibleDescription(description);
		return button;
	}

	/**
	 * Registered in accents so refresh() recolours it whenever the accent changes.
	 */
	private JLabel accentLabel(String text, int size, boolean bold)
	{
		JLabel item = label(text, size, style.accent(), bold);
		accents.add(item);
		return item;
	}

	private static JButton button(String text, boolean primary) { return new FateButton(text, primary); }

	private static void plain(JButton button)
	{
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	private static JLabel label(String text, int size, Color color, boolean bold)
	{
		JLabel item = new JLabel(text);
		item.setFont(font(size, bold));
		item.setForeground(color);
		return item;
	}

	/**
	 * Bold text uses the skin font two points larger with a 14 pt floor, so bold 9 becomes 14 and
	 * bold 24 becomes 26; plain text keeps the requested size.
	 */
	private static Font font(int size, boolean bold)
	{
		return bold ? OldSchoolSkin.font(Math.max(14, size + 2), true) : new Font("Segoe UI", Font.PLAIN, size);
	}

	/**
	 * The parent must use a null layout, since the bounds set here are the only positioning.
	 */
	private static void put(JPanel parent, JComponent item, int x, int y, int w, int h)
	{
		item.setBounds(x, y, w, h);
		parent.add(item);
	}

	private static Color alpha(Color source, int alpha)
	{
		// Keeps the colour's RGB and clamps alpha to 0 to 255, so 300 becomes 255 and -5 becomes
		// 0.
		return new Color(source.getRed(), source.getGreen(), source.getBlue(), Math.max(0, Math.min(255, alpha)));
	}

	private static Graphics2D draw(Graphics g)
	{
		// A copy, so the hints and any translate or clip set by a painter do not leak to Swing;
		// every caller disposes it.
		Graphics2D q = (Graphics2D) g.create();
		q.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		q.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		q.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		return q;
	}

	private static void center(Graphics2D g, String text, int y, int width)
	{
		// With a 208 px width and text 100 px wide, drawing starts at x 54.
		g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, y);
	}

	/**
	 * Caches each resource path's decoded image, including null for a missing stream, so a miss is
	 * not looked up again.
	 */
	private static final Map<String, BufferedImage> images = new HashMap<>();

	private static BufferedImage image(String path)
	{
		if (images.containsKey(path)) return images.get(path);
		try (InputStream input = PremiumView.class.getResourceAsStream(path))
		{
			BufferedImage value = input == null ? null : ImageIO.read(input);
			images.put(path, value);
			return value;
		}
		catch (IOException unreadable) { return null; }
	}

	/**
	 * Scales by the larger of the two ratios so the image fills the box and is cropped evenly;
	 * 1920x1080 into 848x98 scales by about 0.44 to roughly 848x477 and is shifted up about 189
	 * px, and the caller's clip is restored afterwards.
	 */
	private static void cover(Graphics2D g, BufferedImage source, int x, int y, int w, int h)
	{
		if (source == null) return;
		double scale = Math.max((double) w / source.getWidth(), (double) h / source.getHeight());
		int drawWidth = (int) Math.ceil(source.getWidth() * scale), drawHeight = (int) Math.ceil(source.getHeight() * scale);
		Shape old = g.getClip();
		g.clipRect(x, y, w, h);
		g.drawImage(source, x + (w - drawWidth) / 2, y + (h - drawHeight) / 2, drawWidth, drawHeight, null);
		g.setClip(old);
	}

	private void browse(String address, String title)
	{
		// In offline preview nothing opens and no dialog appears; otherwise any failure to launch
		// the browser shows the address in a message instead.
		if (Boolean.getBoolean("fate.preview.offline")) return;
		try { Desktop.getDesktop().browse(URI.create(address)); }
		catch (Exception reason)
		{
			JOptionPane.showMessageDialog(frame, "Open " + address + " in your browser.", title,
				JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private static void glyph(Graphics2D g, String icon, int cx, int cy, Color color)
	{
		// A skin icon drawn in a 28 px box centred on (cx, cy) takes precedence, and the stroke
		// drawings below are only the fallback.
		if (OldSchoolSkin.icon(g, icon, cx - 14, cy - 14, 28)) return;
		g.setColor(color);
		g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		if (icon.equals("community"))
		{
			g.drawRoundRect(cx - 10, cy - 7, 20, 13, 5, 5);
			g.drawLine(cx - 5, cy + 6, cx - 5, cy + 10);
			g.drawLine(cx - 5, cy + 10, cx, cy + 6);
			g.fillOval(cx - 5, cy - 2, 2, 2);
			g.fillOval(cx + 3, cy - 2, 2, 2);
		}
		else if (icon.equals("time"))
		{
			g.drawOval(cx - 10, cy - 10, 20, 20);
			g.drawLine(cx, cy, cx, cy - 6);
			g.drawLine(cx, cy, cx + 5, cy + 3);
		}
		else if (icon.equals("market"))
		{
			g.drawLine(cx - 10, cy + 8, cx + 10, cy + 8);
			g.drawRect(cx - 8, cy - 2, 4, 10);
			g.drawRect(cx - 2, cy - 7, 4, 15);
			g.drawRect(cx + 4, cy - 10, 4, 18);
		}
		else if (icon.equals("loot"))
		{
			g.drawRoundRect(cx - 10, cy - 7, 20, 16, 3, 3);
			g.drawLine(cx - 10, cy - 1, cx + 10, cy - 1);
			g.drawRect(cx - 2, cy - 3, 4, 6);
		}
		else if (icon.equals("companion"))
		{
			Path2D shield = new Path2D.Double();
			shield.moveTo(cx, cy - 11); shield.lineTo(cx + 9, cy - 7); shield.lineTo(cx + 7, cy + 4); shield.lineTo(cx, cy + 11); shield.lineTo(cx - 7, cy + 4); shield.lineTo(cx - 9, cy - 7); shield.closePath();
			g.draw(shield);
			g.drawLine(cx - 3, cy - 3, cx + 3, cy - 3);
			g.drawLine(cx - 3, cy - 3, cx - 3, cy + 5);
			g.drawLine(cx - 3, cy, cx + 2, cy);
		}
		else
		{
			// Any other kind, such as star or help, is drawn as an eight-point spark.
			Path2D spark = new Path2D.Double();
			spark.moveTo(cx, cy - 11); spark.lineTo(cx + 3, cy - 3); spark.lineTo(cx + 11, cy); spark.lineTo(cx + 3, cy + 3); spark.lineTo(cx, cy + 11); spark.lineTo(cx - 3, cy + 3); spark.lineTo(cx - 11, cy); spark.lineTo(cx - 3, cy - 3); spark.closePath();
			g.draw(spark);
		}
	}
}
