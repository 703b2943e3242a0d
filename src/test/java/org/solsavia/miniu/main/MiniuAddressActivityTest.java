/*
 * Drives the address book as user "2": it adds an address through the list's last (footer) row,
 * edits it by tapping its row, and deletes it through the long-press context menu. Each form is
 * built from the intent the list started, so it gets the same extras as it would at run time. The
 * list reloads when the screen is paused and resumed, which is how it picks up changes made in a
 * form.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.PreferenceUtils;

import stubserver.StubServer;

public class MiniuAddressActivityTest extends AppCase {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Takes the next started intent, checks that it targets AddNewAddressActivity, and builds that
	 * activity from it, so add mode and edit mode differ only by what the list put in the intent.
	 */
	private Activity form() {
		until(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(AddNewAddressActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddNewAddressActivity.class, intent).setup().get();
	}

	private static void fill(Activity form, String name, String phone, String address) {
		((EditText) form.findViewById(R.id.add_address_realname)).setText(name);
		((EditText) form.findViewById(R.id.add_address_phone)).setText(phone);
		((EditText) form.findViewById(R.id.add_address_address)).setText(address);
		// The right action bar button is the save action; it checks the fields before any request
		// is sent.
		form.findViewById(R.id.dldq_actionbar_right).performClick();
	}

	private static String row(ListView list, int position) {
		// Builds the row fresh from the adapter with no view to reuse, so its text can be read
		// whether or not the row is on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.address_item_address)).getText().toString();
	}

	@Test
	public void addEditAndDeleteAnAddress() {
		User bob = new User();
		bob.setUserId("2");
		// Set before the screen is built, so the first list request is already made for user "2".
		MiniuApplication.getInstance().setUser(bob);
		ActivityController<MiniuAddressActivity> controller = Robolectric.buildActivity(MiniuAddressActivity.class).setup();
		MiniuAddressActivity mine = controller.get();
		ListView list = mine.findViewById(R.id.postaladdresses_list);
		until(() -> StubServer.lastRequest("user.address.list") != null);

		// the footer adds: an empty field is refused, a full form is saved and closes
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Activity add = form();
		fill(add, "Bob Li", "", "北京市朝阳区1号");
		// The empty phone field is refused with a toast; no save request is sent and the form
		// stays open.
		assertEquals(add.getString(R.string.address_empty_error_str), ShadowToast.getTextOfLatestToast());
		assertNull(StubServer.lastRequest("user.address.save"));
		assertFalse(add.isFinishing());
		fill(add, "Bob Li", "13800000002", "北京市朝阳区1号");
		until(add::isFinishing);
		// A saved address also becomes the default, stored as name, phone and address joined by
		// commas.
		assertEquals("Bob Li,13800000002,北京市朝阳区1号", PreferenceUtils.getInstance(add).getDefaultAddress());

		controller.pause().resume();
		// The count includes the footer, so 2 means one address plus the add row, and after the
		// delete 1 means only the footer is left.
		until(() -> list.getCount() == 2);
		assertEquals("北京市朝阳区1号", row(list, 0));

		// a tap edits the address in place
		list.performItemClick(null, 0, 0);
		Activity edit = form();
		// The edit form opens already filled with the tapped address.
		assertEquals("Bob Li", ((EditText) edit.findViewById(R.id.add_address_realname)).getText().toString());
		fill(edit, "Bob Li", "13800000002", "北京市海淀区2号");
		until(edit::isFinishing);
		controller.pause().resume();
		until(() -> list.getCount() == 2 && row(list, 0).equals("北京市海淀区2号"));

		// a long press then delete removes it
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Menu item id 0 is the delete entry that the long press has just offered for row 0.
		mine.onContextItemSelected(new RoboMenuItem(0));
		until(() -> list.getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The request names the address by addressId=2.
		assertTrue(StubServer.lastRequest("user.address.del").contains("addressId=2"));
	}
}
