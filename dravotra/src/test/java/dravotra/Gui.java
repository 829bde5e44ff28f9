/*
 * Test helpers that act on Swing windows as a user would: they find components by type and
 * predicate, wait for showing windows or message boxes, and press buttons and menu items. State is
 * read or set inside edt, which runs a callable on the event thread and blocks until it returns.
 * press instead queues its click with invokeLater, so a modal dialog it opens doesn't block the
 * test thread. Every wait polls each 100 ms and fails the test after 30 seconds.
 */
package dravotra;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the IDE's windows in tests as a user would, through their menus, buttons and fields.
 */
class Gui {

	static <T> T edt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				// Checked exceptions are wrapped here; invokeAndWait then hands them to the caller
				// inside an InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static DravoTra newIde() throws Exception {
		return edt(() -> {
			DravoTra ide = new DravoTra();
			ide.getProperties().setProperty("recorder_first_time", "no");
			ide.getProperties().setProperty("command_wizard_first_time", "no");
			ide.setBounds(700, 450, 560, 500);
			ide.setVisible(true);
			return ide;
		});
	}

	static void waitUntil(BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Searches the component tree depth first and returns the first match, or null. A JMenu's
	 * items live in its popup menu rather than among its children, so the popup is searched last.
	 */
	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> condition) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && condition.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, condition);
				if (found != null) {
					return found;
				}
			}
		}
		if (container instanceof JMenu) {
			return find(((JMenu) container).getPopupMenu(), type, condition);
		}
		return null;
	}

	/**
	 * Only showing windows count, so a disposed or hidden dialog with the same title is skipped.
	 */
	static Window findWindow(Predicate<Window> condition) {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && condition.test(window)) {
				return window;
			}
		}
		return null;
	}

	static Window waitForWindow(Predicate<Window> condition, String what) throws Exception {
		waitUntil(() -> findWindow(condition) != null, what);
		// The window is looked up again after the wait, so the one returned is showing now.
		return findWindow(condition);
	}

	static Window waitForDialog(String title) throws Exception {
		return waitForWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()), "dialog " + title);
	}

	/**
	 * A window counts as a message box when it holds a JOptionPane anywhere in its tree.
	 */
	static boolean isMessage(Window window) {
		return find(window, JOptionPane.class, p -> true) != null;
	}

	/**
	 * Waits for a message box and returns its text.
	 */
	static String waitForMessage() throws Exception {
		Window window = waitForWindow(Gui::isMessage, "a message");
		return String.valueOf(find(window, JOptionPane.class, p -> true).getMessage());
	}

	/**
	 * Presses a button, on the event thread, without waiting for what it opens.
	 */
	static void press(Container container, String text) throws Exception {
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		if (button == null) {
			fail("No button " + text);
		}
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	static void menu(DravoTra ide, String menu, String item) throws Exception {
		// The item is searched within the named menu of the bar, including that menu's popup.
		press(find(ide.getJMenuBar(), JMenu.class, m -> menu.equals(m.getText())), item);
	}

	static void closeMessage() throws Exception {
		press(waitForWindow(Gui::isMessage, "a message"), "OK");
		// Waits until no message window shows, so a following waitForMessage can't find the one
		// just closed.
		waitUntil(() -> findWindow(Gui::isMessage) == null, "the message to close");
	}
}
