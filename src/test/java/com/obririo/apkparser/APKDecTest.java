/*
 * Drives the APKDec window without a user by building its contents in setUp and reaching its
 * fields and buttons directly. Tests then fill fields, fire selection events and pump the display
 * loop until the start button is enabled again. The messageOf helper schedules a timer before the
 * click, so the modal box's own loop runs that timer, which reads the box's labels and closes it.
 * Each test gets a fresh window and output folder, and tearDown disposes the display.
 */
package com.obririo.apkparser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APKDecTest {

	/**
	 * Each test gets an empty folder, so listFiles sees only what that run made.
	 */
	@Rule
	public TemporaryFolder out = new TemporaryFolder();

	private APKDec app;
	private Display display;

	/**
	 * tiny.apk: package com.example.tiny with the string app_name, packed by
	 * "aapt package -M AndroidManifest.xml -S res -I framework-res.apk", and a classes.dex made by
	 * smali from two classes, com.example.tiny.Hello and World, put in by "aapt add".
	 */
	private final String apk = APKDecTest.class.getResource("tiny.apk").getPath();

	@Before
	public void setUp() {
		app = new APKDec();
		app.createContents();
		// The display is taken from the shell so that tearDown disposes the display the window
		// lives on.
		display = app.shlApkdecRelease.getDisplay();
	}

	@After
	public void tearDown() {
		display.dispose();
	}

	private Text text(int index) {
		// The shell's second child is a Group, and its children at index 0 and 2 are the APK path
		// and target folder fields; reordering the layout breaks these lookups.
		return (Text) ((Group) app.shlApkdecRelease.getChildren()[1]).getChildren()[index];
	}

	/** Fills both fields, clicks the start button and runs the display until the reset. */
	private void start(String targetDir) throws Exception {
		text(0).setText(apk);
		text(2).setText(targetDir);
		app.btnStart.notifyListeners(SWT.Selection, new Event());
		// The button must be disabled at once; the loop then dispatches events, sleeping 50 ms
		// when idle, until the button is enabled again or 120000 ms pass.
		assertFalse(app.btnStart.getEnabled());
		long end = System.currentTimeMillis() + 120000;
		while (!app.btnStart.getEnabled() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(50);
			}
		}
		// When work finishes, both fields are cleared, which confirms the reset and not just the
		// timeout.
		assertEquals("", text(0).getText());
		assertEquals("", text(2).getText());
		assertTrue(app.btnStart.getEnabled());
	}

	/** Selects the control, closing the message box it opens; returns the box's message. */
	private String messageOf(Control control) {
		// A one-element array lets the lambda hand the message back.
		String[] message = new String[1];
		// The timer is queued before the click because the box blocks inside notifyListeners;
		// after 1000 ms it closes every shell other than the main window.
		display.timerExec(1000, () -> {
			for (Shell shell : display.getShells()) {
				if (shell != app.shlApkdecRelease) {
					message[0] = labels(shell);
					shell.close();
				}
			}
		});
		control.notifyListeners(SWT.Selection, new Event());
		return message[0];
	}

	private static String labels(Composite composite) {
		String text = "";
		// Label texts are joined depth-first; other controls add nothing.
		for (Control child : composite.getChildren()) {
			text += child instanceof Label ? ((Label) child).getText()
					: child instanceof Composite ? labels((Composite) child) : "";
		}
		return text;
	}

	private static void assertJar(File jar) throws Exception {
		try (ZipFile zip = new ZipFile(jar)) {
			assertNotNull(zip.getEntry("com/example/tiny/Hello.class"));
			assertNotNull(zip.getEntry("com/example/tiny/World.class"));
		}
	}

	@Test
	public void startOpensTheWindowWithIconAndButtonImage() {
		assertEquals("ApkDec release-0.1", app.shlApkdecRelease.getText());
		assertNotNull(app.shlApkdecRelease.getImage());
		assertNotNull(app.btnStart.getImage());
	}

	@Test
	public void allModeDecodesAFolderAndMakesAJar() throws Exception {
		start(out.getRoot().getPath());
		File[] made = out.getRoot().listFiles();
		// Sorting is relied on to put the decoded folder first and the jar second.
		Arrays.sort(made);
		assertEquals(2, made.length);
		String manifest = Files.readString(new File(made[0], "AndroidManifest.xml").toPath());
		assertTrue(manifest.contains("package=\"com.example.tiny\""));
		assertTrue(new File(made[0], "smali/com/example/tiny/Hello.smali").isFile());
		assertTrue(new File(made[0], "smali/com/example/tiny/World.smali").isFile());
		assertJar(made[1]);
	}

	@Test
	public void jarModeMakesOnlyTheJar() throws Exception {
		// These two selections switch the mode from both outputs to the jar alone.
		app.btnAll.setSelection(false);
		app.btnJar.setSelection(true);
		start(out.getRoot().getPath());
		File[] made = out.getRoot().listFiles();
		assertEquals(1, made.length);
		// The jar is named after the APK's base name, followed by an underscore and digits.
		assertTrue(made[0].getName().matches("tiny_\\d+\\.jar"));
		assertJar(made[0]);
	}

	@Test
	public void startWithoutApkOrFolderOnlyPrompts() {
		// With both fields empty, the first prompt is for the APK, and with only the APK set, it
		// is for the folder; the button stays enabled after each prompt.
		assertEquals("请选择需要反编译的 APK 文件！", messageOf(app.btnStart));
		assertTrue(app.btnStart.getEnabled());
		text(0).setText(apk);
		assertEquals("请选择反编译后存放目录！", messageOf(app.btnStart));
		assertTrue(app.btnStart.getEnabled());
	}

	@Test
	public void aboutLinkShowsTheAboutBox() {
		// The about link is the shell's fourth child.
		Link about = (Link) app.shlApkdecRelease.getChildren()[3];
		assertTrue(messageOf(about).contains("邮箱：author@mail.example"));
	}

	@Test
	public void targetDirIsNamedAfterTheApkWithAFreshSuffix() {
		String first = app.getApkTargetDir("/a/app.apk", "/out");
		assertTrue(first.matches("/out/app_\\d+"));
		// Two calls with the same input must return different paths, so each run writes to a new
		// folder.
		assertNotEquals(first, app.getApkTargetDir("/a/app.apk", "/out"));
	}
}
