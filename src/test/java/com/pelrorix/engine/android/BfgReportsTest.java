/*
 * Robolectric tests that start the game, drive BfgReports entry points and check what comes out:
 * queued analytics events, analytics log lines, dialogs and started intents. The first test reads
 * the offline reporting queue file and the analytics log. The others inspect the activity's
 * started intents and shown dialogs, calling idle() where the work is posted rather than run at
 * once. online(...) switches the simulated connection for the page tests.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BfgReportsTest extends GameTestBase {

	@Test
	public void reportsReachGameReportingAndAnalytics() throws Exception {
		MainActivity main = startGame();
		BfgReports.reportsGameCompleted();
		BfgReports.reportsGameHintRequested();
		BfgReports.reportsLogCustomEvent("bonus");
		BfgReports.reportsLogCustomPlacement("shop");
		BfgReports.reportsLogIAPButtonTappedBuy();
		BfgReports.reportsLogIAPButtonTappedRestore();
		BfgReports.reportsLogIAPButtonTappedLater();
		BfgReports.reportsLogIAPButtonTappedClose();
		BfgReports.reportsLogLevelStared("l1");
		BfgReports.reportsLogLevelFinished("l1");
		BfgReports.reportsLogOptionsShown();
		BfgReports.reportsMainMenu();
		BfgReports.reportsMainMenuCanceled();
		BfgReports.reportslogPurchaseMainMenuShown();
		BfgReports.reportsLogPurchaseMainMenuClosed();
		BfgReports.reportsPurchasePayWallShown("wall");
		BfgReports.reportsPurchasePayWallClosed("wall");
		BfgReports.reportslogAchievementEarned("ace");
		BfgReports.reportslogMiniGameStart("mg");
		BfgReports.reportslogMiniGameSkipped("mg");
		BfgReports.reportslogMiniGameFinished("mg");
		BfgReports.reportTaskCompleted("find");
		// with the shipped settings and offline, each custom event waits in the publisher library's reporting queue
		File queue = new File(main.getFilesDir(), "queuedCache.txt");
		// Captures the event name n and its st1 from each queued request. st1 may be empty, which
		// is why entries such as "gameCompleted " end in a space.
		Pattern event = Pattern.compile("/YOUR_KT_API_KEY1/evt/.*&n=([^&]*)&.*&st1=([^&]*)&");
		List<String> events = new ArrayList<>();
		// Polls because the events are written after the calls return. The list is rebuilt on each
		// pass so a partial read is not counted twice.
		bfgTestSupport.await(() -> {
			events.clear();
			try {
				Matcher m = event.matcher(new String(Files.readAllBytes(queue.toPath())));
				while (m.find()) events.add(m.group(1) + " " + m.group(2));
			} catch (IOException e) {
			}
			// 21 custom events are expected from the 22 calls above: reportTaskCompleted is
			// expected to add none to this queue.
			return events.size() >= 21;
		});
		// Order matters, so events must be queued in call order. The four IAP buttons map to 0 to
		// 3 in the order Buy, Restore, Later, Close. The custom event "bonus" uses its argument as
		// both name and st1.
		assertEquals(Arrays.asList("gameCompleted ", "gameHintRequested ", "bonus bonus", "customPlacement shop",
				"IAPButtonTapped 0", "IAPButtonTapped 1", "IAPButtonTapped 2", "IAPButtonTapped 3", "levelStart l1", "levelFinished l1",
				"optionsShown ", "mainMenuShown ", "rateMainMenuCanceled ", "purchaseMainMenuShown ",
				"purchaseMainMenuClosed ", "purchasePayWallShown wall", "purchasePayWallClosed wall", "achievementEarned ace",
				"miniGameStart mg", "miniGameSkipped mg", "miniGameFinished mg"), events);
		String ga = log("GameAnalytics");
		// Only some calls are expected to appear as design events in the analytics log. Mini-game
		// names are written as "minigame..." and arguments follow a colon, as in
		// "taskCompleted:find".
		for (String design : new String[] {"gameCompleted", "mainMenuShown", "minigameStart:mg", "minigameSkipped:mg", "minigameFinished:mg", "taskCompleted:find"})
			assertTrue(design, ga.contains("Add design event: " + design + "\n"));
	}

	@Test
	public void rateFeedbackAndRatedState() throws Exception {
		MainActivity main = startGame();
		assertFalse(BfgReports.isRated());
		// rate() only has to set the flag and show a dialog; the rated state is checked after
		// rateDirect.
		BfgReports.rate();
		idle();
		assertTrue(main.ActivityWillBeShown);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		BfgReports.rateDirect();
		idle();
		// rateDirect is expected to write the marker file and open the store details page for this
		// package, after which isRated is true.
		assertEquals("game rated", new String(Files.readAllBytes(Paths.get(MainActivity.rateFilePath))));
		assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(BfgReports.isRated());

		BfgReports.giveFeedback();
		idle();
		Intent feedback = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertTrue(feedback.getDataString().startsWith("http"));
	}

	@Test
	public void moreGamesAndPagesOnlineOrWarningOffline() {
		MainActivity main = startGame();
		online(true);
		BfgReports.showGames();
		assertTrue(main.ActivityWillBeShown);
		// When online, more games opens the GDN web controller activity.
		assertEquals(bfgWebGDNViewController.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		BfgReports.showPrivacy();
		BfgReports.showSupport();
		BfgReports.showTerms();
		idle();
		// the newest first
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("terms"));
		// The support intent is only checked for being a view intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("privacy"));

		online(false);
		// Counts dialogs already shown, so the offline check measures only the three new warnings.
		int shown = ShadowDialog.getShownDialogs().size();
		BfgReports.showPrivacy();
		BfgReports.showSupport();
		BfgReports.showTerms();
		idle();
		// When offline, no page is opened and each call shows its own dialog, the last titled
		// "Warning".
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
		assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void newsletterDialogAndSentState() {
		MainActivity main = startGame();
		BfgReports.showSplash();
		idle();
		assertTrue(main.ActivityWillBeShown);
		AlertDialog newsletter = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(newsletter.isShowing());

		bfgSettings.set(bfgSettings.BFGSETTING_NEWSLETTER_SENT, true);
		// getNewsletterSent maps the setting true to 1 and false to 0.
		assertEquals(1, AndroidRenderer.getNewsletterSent());
		bfgSettings.set(bfgSettings.BFGSETTING_NEWSLETTER_SENT, false);
		assertEquals(0, AndroidRenderer.getNewsletterSent());
	}

	@Test
	public void tellFriendMailsThisVersionsStoreLink() {
		MainActivity main = startGame();
		BfgReports.tellFriend();
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		// Sharing starts a chooser for result with request code 1001, wrapping a send intent.
		assertEquals(1001, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Check out Game for your Android device!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		String link = "https://play.google.com/store/apps/details?id=" + main.getPackageName();
		assertEquals(link, text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		// The text ends with the link plus a trailing slash, while the URL span holds the link
		// without it.
		assertTrue(text.toString().endsWith(link + "/"));
	}
}

