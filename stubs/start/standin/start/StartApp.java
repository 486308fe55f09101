/*
 * The start: runs the stand-in server on a copy of the sample drive at the app's default address
 * (serverUrl), points the app at it and launches the app's launcher activity under Robolectric as
 * Android would. It prints the texts on the screen and writes a picture of it; given -Duser= and
 * -Dpassword= it logs in through the login screen and does the same for the main screen. Run it
 * with the command in the README.
 */
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalranix.android.AppHarness;
import com.jalranix.android.activities.LoginActivity;
import com.jalranix.android.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.InputSource;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppHarness {

	/**
	 * The stand-in server at the app's default address (the port of its serverUrl resource), which
	 * also serves the sign-up and forgot-password pages at the resources' addresses; in place of the
	 * harness's free port.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		drive = StandInServer.copySampleDrive();
		String serverUrl = XPathFactory.newInstance().newXPath().evaluate("/resources/string[@name='serverUrl']",
				new InputSource(new File("src/main/res/values/strings.xml").toURI().toString()));
		server = StandInServer.start(drive, new URL(serverUrl).getPort());
	}

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server: " + server.getUrl());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		show(login, "login");
		String user = System.getProperty("user");
		if (user == null || user.isEmpty()) {
			return;
		}
		final MainActivity main = login(user, System.getProperty("password", ""));
		waitFor("the main screen's list", () -> main.getContainerFragment() != null && main.getContainerFragment().isLoaded());
		waitFor("the rows", () -> texts(main).size() > 2);
		show(main, "main");
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName() + " " + texts(activity));
		View decor = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File file = new File("target", "start-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + file.getAbsolutePath());
	}
}
