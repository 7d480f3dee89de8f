/*
 * Checks coupons, and the branch choice in front of them, through the home menu's first button
 * against the stub backend. openCoupons launches on home, opens the coupons and waits until the
 * coupon pager has built at least two pages. page finds a built page by its title and text reads a
 * TextView, so assertions go by coupon titles rather than by positions. setting gives a settings
 * reply with one value changed, and AccountTest uses it too.
 */
package com.ralvotro.creatore.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.TestBackend;
import com.ralvotro.creatore.fragments.CouponView;
import com.ralvotro.creatore.fragments.HomeView;
import com.ralvotro.creatore.fragments.common.BranchListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

/**
 * Coupons (200) from the home menu: pages, use with a confirm or a code, the popup coupon; and the
 * branch choice (600) a menu service goes through when BranchFlag is on.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestBackend.start();
	}

	@Test
	public void couponPagesShowAndConfirmedUseShowsUsedImage() throws Exception {
		MainActivity main = openCoupons();
		ViewPager pager = (ViewPager) main.findViewById(R.id.couponViewPager);
		// The sample has three coupons, so there are three adapter pages and one index marker for
		// each.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.indexViewGroup)).getChildCount());
		// With no branch chosen, the coupons are requested with bid 0.
		assertEquals("0", server.lastRequest("APIVarietyCoupon.php").params.get("bid"));

		View page = page(pager, "ドリンク1杯無料");
		TextView title = (TextView) page.findViewById(R.id.titleTextView);
		// The text and background colours come from the coupon's own colour values in the sample.
		assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
		assertEquals(0xFFE65100, ((ColorDrawable) title.getBackground()).getColor());
		assertEquals(0xFFFFF3E0, ((ColorDrawable) page.findViewById(R.id.couponLayout).getBackground()).getColor());
		assertEquals(View.VISIBLE, page.findViewById(R.id.couponImageView).getVisibility());
		assertEquals("お食事のお客様にソフトドリンクを1杯サービスいたします。", text(page, R.id.bodyTextView));
		assertEquals("お一人様1回限り。他の割引との併用はできません。", text(page, R.id.guideTextView));
		assertEquals("2026年9月30日まで", text(page, R.id.expiryDateView));
		assertEquals("1回", text(page, R.id.usetimesTextView));
		// The second coupon must show no expiry row at all.
		assertEquals(View.GONE, page(pager, "お会計10%OFF").findViewById(R.id.expireLayout).getVisibility());

		View useButton = page.findViewById(R.id.useButton);
		useButton.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("使用してよろしいですか？", shadowOf(confirm).getMessage().toString());
		// Here the negative button is the one that goes ahead: afterwards the use request is sent
		// and the used image appears.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		View used = page.findViewById(R.id.usedImageView);
		TestBackend.idleUntil(() -> used.getVisibility() == View.VISIBLE);
		BackendServer.Request use = server.lastRequest("APIVarietyCouponUse.php");
		assertEquals("101", use.params.get("CouponId"));
		// A confirmed use sends only the coupon id, with no CouponCode.
		assertFalse(use.params.containsKey("CouponCode"));
	}

	@Test
	public void popupCouponIsShownAndReported() throws Exception {
		// A PopupCouponId in the top update makes the coupon screen ask for that coupon as pubid
		// and then report it as shown.
		TestBackend.reply("APITopUpdate.php", "{\"TopUpdateFlag\": 0, \"PopupCouponId\": 5, \"InformationRead\": 0, \"TalkUnreadCount\": 3}");
		MainActivity main = TestBackend.launchApp(CouponView.class);
		TestBackend.idleUntil(() -> server.lastRequest("APIVarietyCouponPopupUpdate.php") != null);
		assertEquals("5", server.lastRequest("APIVarietyCoupon.php").params.get("pubid"));
		assertEquals("5", server.lastRequest("APIVarietyCouponPopupUpdate.php").params.get("pubid"));
		// After the report, the stored popup id must be back at 0.
		assertEquals(0, main.getMMApplication().setting.popupCouponId);
	}

	@Test
	public void codeDialogSendsAnEmptyEntryAsCouponCode() throws Exception {
		MainActivity main = openCoupons();
		ViewPager pager = (ViewPager) main.findViewById(R.id.couponViewPager);
		// The second coupon uses a code dialog instead of a confirm, as the edit text asserted
		// below shows.
		pager.setCurrentItem(1);
		page(pager, "お会計10%OFF").findViewById(R.id.useButton).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog.findViewById(R.id.editText));
		// Confirming with nothing typed must still send CouponCode, as an empty string.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.idleUntil(() -> server.lastRequest("APIVarietyCouponUse.php") != null);
		BackendServer.Request use = server.lastRequest("APIVarietyCouponUse.php");
		assertEquals("102", use.params.get("CouponId"));
		assertEquals("", use.params.get("CouponCode"));
	}

	@Test
	public void refusedUseBringsTheButtonBackWithTheServersError() throws Exception {
		// Update 0 together with an Error refuses the use.
		TestBackend.reply("APIVarietyCouponUse.php", "{\"Update\": 0, \"Error\": \"このクーポンは使用済みです。\"}");
		MainActivity main = openCoupons();
		View page = page((ViewPager) main.findViewById(R.id.couponViewPager), "ドリンク1杯無料");
		View useButton = page.findViewById(R.id.useButton);
		useButton.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Waits for a new dialog, the one with the server's error, to replace the confirm.
		TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals("このクーポンは使用済みです。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused use must keep the button and never show the used image.
		assertEquals(View.VISIBLE, useButton.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.usedImageView).getVisibility());
	}

	@Test
	public void branchChoiceOpensTheServiceForTheChosenBranch() throws Exception {
		TestBackend.reply("APISetting.php", setting("\"BranchFlag\": 0", "\"BranchFlag\": 1"));
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_0).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof BranchListView
				&& ((ListView) main.findViewById(R.id.branchListView)).getCount() == 2);
		// The first home button must request the branch list with svcid 8.
		assertEquals("8", server.lastRequest("APIBranchList.php").params.get("svcid"));

		ListView list = (ListView) main.findViewById(R.id.branchListView);
		// Position 1 is the branch with id 12, which the coupon request must then carry as bid.
		list.performItemClick(null, 1, 1);
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof CouponView
				&& server.lastRequest("APIVarietyCoupon.php") != null);
		assertEquals("12", server.lastRequest("APIVarietyCoupon.php").params.get("bid"));
	}

	@Test
	public void branchChoiceWithOneBranchGoesStraightOn() throws Exception {
		TestBackend.reply("APISetting.php", setting("\"BranchFlag\": 0", "\"BranchFlag\": 1"));
		TestBackend.reply("APIBranchList.php", "[{\"BranchId\": \"21\", \"BranchName\": \"池袋店\", \"Address\": \"東京都豊島区南池袋3-3\","
				+ " \"BranchImage\": \"${server}menu2.png\", \"ThumbImage\": \"${server}menu2.png\"}]");
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_0).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof CouponView
				&& server.lastRequest("APIVarietyCoupon.php") != null);
		assertEquals("21", server.lastRequest("APIVarietyCoupon.php").params.get("bid"));
		// A single entry on the tab's back stack shows that the branch list was skipped.
		assertEquals(1, main.getBackStack().size(main.getCurrentTabID()));
	}

	private MainActivity openCoupons() throws Exception {
		MainActivity main = TestBackend.launchApp(HomeView.class);
		main.findViewById(R.id.home_button_0).performClick();
		TestBackend.idleUntil(() -> TestBackend.currentScreen(main) instanceof CouponView
				&& ((ViewPager) main.findViewById(R.id.couponViewPager)).getChildCount() >= 2);
		return main;
	}

	/** The sample A19 with one value changed. */
	static String setting(String from, String to) throws Exception {
		// The path is relative to the working directory the tests run in.
		String sample = new String(Files.readAllBytes(Paths.get("stubs/backend/data/APISetting.php")), "UTF-8");
		// Failing here when from is missing stops a stale setting from quietly returning the
		// sample unchanged; replace then changes every occurrence.
		assertTrue(sample.contains(from));
		return sample.replace(from, to);
	}

	private static View page(ViewPager pager, String title) {
		// Only pages the pager has built are searched, so an unbuilt or unknown title fails the
		// test with AssertionError.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (title.equals(text(page, R.id.titleTextView))) {
				return page;
			}
		}
		throw new AssertionError("no page " + title);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
