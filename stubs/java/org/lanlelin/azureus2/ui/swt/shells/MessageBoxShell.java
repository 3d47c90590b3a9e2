/*
 * Stand-in for the torrent engine's message box: a modal shell with a text and buttons. With button
 * labels the answer is the index of the pressed button; with an SWT style (SWT.YES | SWT.NO, SWT.OK,
 * ...) it is the SWT constant of the pressed button. Closing the box answers -1 (custom buttons) or
 * SWT.CANCEL (style).
 */
package org.lanlelin.azureus2.ui.swt.shells;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.ui.swt.Utils;

import ru.quasatec.i18n.MessageText;

public class MessageBoxShell {

	public interface ResultListener {
		void prompterClosed(int result);
	}

	private static final int[] STYLE_BUTTONS = {SWT.YES, SWT.NO, SWT.OK, SWT.CANCEL, SWT.RETRY, SWT.ABORT, SWT.IGNORE};
	private static final String[] STYLE_KEYS = {"Button.yes", "Button.no", "Button.ok", "Button.cancel", "Button.retry", "Button.abort", "Button.ignore"};

	private final String title;
	private final String text;
	private final List<String> labels = new ArrayList<>();
	private final List<Integer> results = new ArrayList<>();
	private final int defaultIndex;
	private final int closedResult;
	private final CountDownLatch closed = new CountDownLatch(1);
	private volatile int result;
	private Shell shell;

	public MessageBoxShell(String title, String text, String[] buttons, int defaultIndex) {
		this.title = title;
		this.text = text;
		for (int i = 0; i < buttons.length; i++) {
			labels.add(buttons[i]);
			results.add(i);
		}
		this.defaultIndex = defaultIndex;
		closedResult = -1;
	}

	/** Title and text are the messages keyPrefix.title and keyPrefix.text (with params). */
	public MessageBoxShell(int style, String keyPrefix, String[] params) {
		title = MessageText.getString(keyPrefix + ".title");
		text = MessageText.getString(keyPrefix + ".text", params);
		for (int i = 0; i < STYLE_BUTTONS.length; i++) {
			if ((style & STYLE_BUTTONS[i]) != 0) {
				labels.add(MessageText.getString(STYLE_KEYS[i]));
				results.add(STYLE_BUTTONS[i]);
			}
		}
		if (labels.isEmpty()) {
			labels.add(MessageText.getString("Button.ok"));
			results.add(SWT.OK);
		}
		defaultIndex = 0;
		closedResult = SWT.CANCEL;
	}

	/** Nothing here asks a box for the object it is about. */
	public void setRelatedObject(Object relatedObject) {
	}

	public String getText() {
		return text;
	}

	/** Shows the box on the UI thread; the listener, when given, gets the answer. */
	public void open(final ResultListener listener) {
		result = closedResult;
		Utils.execSWTThread(() -> {
			Shell parent = Utils.findAnyShell();
			shell = parent == null ? new Shell(Utils.getDisplay(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)
					: new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			shell.setText(title);
			shell.setData("messagebox", this);
			shell.setLayout(new GridLayout(labels.size(), true));
			Label label = new Label(shell, SWT.WRAP);
			label.setText(text);
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, labels.size(), 1));
			for (int i = 0; i < labels.size(); i++) {
				final int answer = results.get(i);
				Button button = new Button(shell, SWT.PUSH);
				button.setText(labels.get(i));
				button.addListener(SWT.Selection, e -> {
					result = answer;
					shell.dispose();
				});
				if (i == defaultIndex) {
					shell.setDefaultButton(button);
				}
			}
			shell.addDisposeListener(e -> {
				closed.countDown();
				if (listener != null) {
					listener.prompterClosed(result);
				}
			});
			shell.pack();
			shell.open();
		});
	}

	/** Waits for the answer; on the UI thread it keeps dispatching events meanwhile. */
	public int waitUntilClosed() {
		Display display = Utils.getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			while (closed.getCount() > 0 && !display.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} else {
			try {
				closed.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return result;
	}
}
