/*
 * Collects the settings for writing a composition to a QuickTime movie: the output file, batch
 * registration, video channels, colour matte, video and audio compressor settings, and the audio
 * mode. Static default fields seed each new page's instance fields, and saveDefaults copies the
 * current choices back so the next page starts from them. createControl builds the file, video and
 * audio groups. Each widget listener writes one field and then calls doValidate, which sets page
 * completeness and the error or warning messages. After the wizard finishes, callers read the
 * results through the getters.
 */
package ch.welrorel.javie.app.wizards;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.app.BatchStore;
import ch.welrorel.javie.app.widgets.GridBuilder;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput.AudioCompressorSettings;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput.VideoCompressorSettings;
import ch.welrorel.javie.core.output.Output.VideoChannels;

import java.io.File;
import java.util.Arrays;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class QTMovieOutputSettingsWizardPage extends WizardPage {
	/**
	 * Defaults shared by every instance of the page; batchDefault starts false.
	 */
	private static boolean batchDefault;
	private static boolean videoEnabledDefault = true;
	private static VideoChannels videoChannelsDefault = VideoChannels.RGB;
	private static Color colorMatteDefault = Color.BLACK;
	/**
	 * Null until saveDefaults runs; the constructor passes it to doVideoCompressorSettings as the
	 * starting settings.
	 */
	private static MacOSXQTMovieOutput.VideoCompressorSettings vcSettingsDefault;
	private static boolean audioEnabledDefault = true;
	private static AudioMode audioModeDefault = AudioMode.STEREO_48KHZ_INT16;
	private static MacOSXQTMovieOutput.AudioCompressorSettings acSettingsDefault;

	/**
	 * Start folder and name for the save dialog; it is dereferenced when the file button is
	 * pressed, so it is expected to be non-null.
	 */
	private File defaultFile;
	/**
	 * Stays null until a file is chosen, and while it is null doValidate keeps the page
	 * incomplete.
	 */
	private File file;
	private boolean batch = batchDefault;
	private final double compositionFrameRate;
	private boolean videoEnabled = videoEnabledDefault;
	private VideoChannels videoChannels = videoChannelsDefault;
	private Color colorMatte = colorMatteDefault;
	private MacOSXQTMovieOutput.VideoCompressorSettings vcSettings;
	private boolean audioEnabled = audioEnabledDefault;
	private AudioMode audioMode = audioModeDefault;
	private MacOSXQTMovieOutput.AudioCompressorSettings acSettings;
	/**
	 * Swatch image owned by this page; it is disposed when replaced and in dispose.
	 */
	private Image colorMatteImage;

	
	public QTMovieOutputSettingsWizardPage(Composition composition, File defaultFile) {
		super("QTMovieOutputSettingsWizardPage");
		setTitle("出力設定");

		this.defaultFile = defaultFile;
		// Converts the frame duration to frames per second, e.g. a duration of 0.04 s gives 25.0.
		this.compositionFrameRate = 1.0 / composition.getFrameDuration().toSecond();

		// Video settings start from the saved default with this composition's frame rate; audio
		// settings use the sample rate of the audioMode already taken from the defaults.
		vcSettings = MacOSXQTMovieOutput.doVideoCompressorSettings(vcSettingsDefault, compositionFrameRate, false);
		acSettings = MacOSXQTMovieOutput.doAudioCompressorSettings(acSettingsDefault, audioMode.sampleRate, false);
	}

	
	@Override
	public void dispose() {
		// The image exists only if createControl ran, hence the null check.
		if (colorMatteImage != null) {
			colorMatteImage.dispose();
			colorMatteImage = null;
		}
		super.dispose();
	}


    /**
     * The three groups are separated by 10x10 spacer composites. doValidate runs last so a new
     * page with no file opens incomplete, showing the missing-file error.
     */
    public void createControl(Composite parent) {
		GridBuilder gb = new GridBuilder(parent, 1, false);
		((GridLayout) gb.getComposite().getLayout()).verticalSpacing = 0;
		
		createFileGroup(gb);
		gb.size(10, 10).composite(SWT.NONE);

		createVideoGroup(gb);
		gb.size(10, 10).composite(SWT.NONE);
		
		createAudioGroup(gb);
		
		Composite grid = gb.getComposite();
		// Tab order follows the order the builder recorded the controls.
		grid.setTabList(gb.getTabList());
        setControl(grid);
        doValidate();
	}

	
	private void createFileGroup(GridBuilder gb) {
		Group group = gb.hAlign(SWT.FILL).group(SWT.NONE, null);
		group.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		GridBuilder fileBuilder = new GridBuilder(group, 3, false);
		GridLayout layout = ((GridLayout) fileBuilder.getComposite().getLayout());
		layout.marginWidth = 15;
		
		fileBuilder.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "出力ファイル:");
		Text fileText = fileBuilder.hSpan(2).hAlign(SWT.FILL).hGrab().text(SWT.READ_ONLY, "");

		// Empty first-column cell so the checkbox and the button sit under the text field's two
		// columns.
		fileBuilder.hSpan(1).size(10, 10).composite(SWT.NONE);

		Button batchCheck = fileBuilder.hSpan(1).hAlign(SWT.LEFT).button(SWT.CHECK, "バッチ登録");
		Button fileButton = fileBuilder.hSpan(1).hAlign(SWT.RIGHT).tabBefore(batchCheck).button(SWT.PUSH, "ファイルを指定...");
		
		fileText.setBackground(fileText.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		batchCheck.setSelection(batch);
		batchCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The batch flag feeds the reserved-file warning in doValidate.
				batch = ((Button) e.widget).getSelection();
				doValidate();
			}
		});
		
		fileButton.setFocus();
		fileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens at the folder and name of the last chosen or initial file.
				File newFile = showSaveDialog(defaultFile.getParentFile(), defaultFile.getName());
				if (newFile != null) {
					// Both fields are updated so the next dialog opens at this file; cancelling
					// returns null and changes nothing.
					file = defaultFile = newFile;
					fileText.setText(newFile.getAbsolutePath());
					fileText.setFocus();
					fileText.selectAll();
					doValidate();
				}
			}
		});
		
		Composite fileGrid = fileBuilder.getComposite();
		fileGrid.setTabList(fileBuilder.getTabList());
	}


	private void createVideoGroup(GridBuilder gb) {
		// Item order must match VideoChannels ordinal order, because the combo index is mapped to
		// and from the enum by ordinal.
		String[] channelItems = new String[] {
			"RGB",
			"アルファ",
			"RGB + アルファ（ストレート）",
			"RGB + アルファ（乗算済み）",
		};
		Button enabledCheck = gb.hAlign(SWT.LEFT).hGrab().button(SWT.CHECK, "ビデオ出力");
		enabledCheck.setSelection(videoEnabled);

		Group group = gb.hAlign(SWT.FILL).group(SWT.NONE, null);
		group.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// The first row fills all six columns: label, combo spanning two, spacer, matte label and
		// matte button.
		GridBuilder videoBuilder = new GridBuilder(group, 6, false);
		GridLayout layout = ((GridLayout) videoBuilder.getComposite().getLayout());
		layout.marginWidth = 15;
		
		final Label chLabel = videoBuilder.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "出力チャンネル:");
		final Combo chCombo = videoBuilder.hSpan(2).hAlign(SWT.LEFT).combo(SWT.READ_ONLY, 0, channelItems, channelItems[videoChannels.ordinal()]);

		videoBuilder.hSpan(1).size(10, 10).composite(SWT.NONE);
		
		final Label matteLabel = videoBuilder.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "カラーマット:");
		final Button matteButton = videoBuilder.hSpan(1).hAlign(SWT.LEFT).button(SWT.PUSH | SWT.FLAT, "");

		final Label vcompLabel = videoBuilder.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "ビデオ圧縮:");
		final Button vcompButton = videoBuilder.hSpan(1).hAlign(SWT.LEFT).button(SWT.PUSH, "設定...");
		final Label vcompAsText = videoBuilder.span(4, 2).hAlign(SWT.FILL).label(SWT.NONE, vcSettings.text);

		/* 垂直方向のコンポーネントの位置を上に詰めるためのスペーサー */
		videoBuilder.hSpan(2).vGrab().size(10, 10).composite(SWT.NONE);

		enableControls(videoEnabled, chLabel, chCombo, vcompLabel, vcompButton, vcompAsText);
		// Matte controls are usable only when video is on and the channels are RGB plus
		// premultiplied alpha.
		enableControls(videoEnabled && videoChannels == VideoChannels.RGBA_PREMULTIPLIED, matteLabel, matteButton);
		updateColorMatteImage(matteButton, toRGB(colorMatte));
		
		enabledCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				videoEnabled = enabledCheck.getSelection();
				enableControls(videoEnabled, chLabel, chCombo, vcompLabel, vcompButton, vcompAsText);
				enableControls(videoEnabled && videoChannels == VideoChannels.RGBA_PREMULTIPLIED, matteLabel, matteButton);
				doValidate();
			}
		});

		chCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				videoChannels = VideoChannels.values()[chCombo.getSelectionIndex()];
				// The combo is disabled while video is off, so this runs only with video enabled
				// and need not test videoEnabled.
				enableControls(videoChannels == VideoChannels.RGBA_PREMULTIPLIED, matteLabel, matteButton);
				doValidate();
			}
		});

		matteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog starts at the current matte; a null result means it was cancelled and
				// the matte is kept.
				ColorDialog dialog = new ColorDialog(getShell());
				dialog.setRGB(toRGB(colorMatte));
				RGB rgb = dialog.open();
				if (rgb != null) {
					colorMatte = toColor(rgb);
					updateColorMatteImage((Button) e.widget, rgb);
					doValidate();
				}
				doValidate();
			}
		});

		vcompButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reopens the compressor settings from the current ones and their own frame rate,
				// with the flag set to true; a null result keeps the previous settings.
				VideoCompressorSettings newSettings = MacOSXQTMovieOutput.doVideoCompressorSettings(vcSettings, vcSettings.frameRate, true);
				if (newSettings != null) {
					vcSettings = newSettings;
					vcompAsText.setText(newSettings.text);
					doValidate();
				}
			}
		});
		
		Composite videoGrid = videoBuilder.getComposite();
		videoGrid.setTabList(videoBuilder.getTabList());
	}
	

	private void createAudioGroup(GridBuilder gb) {
		// Item order must match AudioMode ordinal order for the same index mapping as the channel
		// combo.
		String[] audioItems = new String[] {
				"48kHz, 16bit",
				"48kHz, 32bit",
				"48kHz, 32bit浮動小数",
				"96kHz, 16bit",
				"96kHz, 32bit",
				"96kHz, 32bit浮動小数",
		};
		Button enabledCheck = gb.hAlign(SWT.LEFT).hGrab().button(SWT.CHECK, "オーディオ出力");
		enabledCheck.setSelection(audioEnabled);

		Group group = gb.hAlign(SWT.FILL).group(SWT.NONE, null);
		group.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		GridBuilder audioBuilder = new GridBuilder(group, 3, false);
		GridLayout layout = ((GridLayout) audioBuilder.getComposite().getLayout());
		layout.marginWidth = 15;
		
		final Label amodeLabel = audioBuilder.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "内部処理形式:");
		final Combo amodeCombo = audioBuilder.hSpan(2).hAlign(SWT.LEFT).combo(SWT.READ_ONLY, 0, audioItems, audioItems[audioMode.ordinal()]);

		final Label acompLabel = audioBuilder.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "オーディオ圧縮:");
		final Button acompButton = audioBuilder.hSpan(1).hAlign(SWT.LEFT).button(SWT.PUSH, "設定...");
		final Label acompAsText = audioBuilder.span(1, 2).hAlign(SWT.FILL).label(SWT.NONE, acSettings.text);

		audioBuilder.hSpan(2).vGrab().size(10, 10).composite(SWT.NONE);

		enableControls(audioEnabled, amodeLabel, amodeCombo, acompLabel, acompButton, acompAsText);

		enabledCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				audioEnabled = enabledCheck.getSelection();
				enableControls(audioEnabled, amodeLabel, amodeCombo, acompLabel, acompButton, acompAsText);
				doValidate();
			}
		});

		amodeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Changing the mode leaves acSettings untouched; any sample-rate mismatch is
				// reported by doValidate as a warning.
				audioMode = AudioMode.values()[amodeCombo.getSelectionIndex()];
				doValidate();
			}
		});

		acompButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same pattern as the video button: a null result keeps the old audio settings and
				// label text.
				AudioCompressorSettings newSettings = MacOSXQTMovieOutput.doAudioCompressorSettings(acSettings, acSettings.sampleRate, true);
				if (newSettings != null) {
					acSettings = newSettings;
					acompAsText.setText(newSettings.text);
					doValidate();
				}
			}
		});

		Composite audioGrid = audioBuilder.getComposite();
		audioGrid.setTabList(audioBuilder.getTabList());
	}


	/**
	 * Returns the chosen file, or null when the dialog is cancelled.
	 */
	private File showSaveDialog(File folder, String fileName) {
	    String[] filterNames = new String[] { "QuickTime ムービー", "すべてのファイル" };
	    String[] filterExtensions = new String[] { "*.mov", "*" };

	    String platform = SWT.getPlatform();
	    // On win32 and wpf the all-files filter becomes "*.*" instead of "*".
	    if (platform.equals("win32") || platform.equals("wpf")) {
	    	filterExtensions[filterExtensions.length - 1] = "*.*"; 
	    }

	    FileDialog dialog = new FileDialog(getShell(), SWT.SAVE | SWT.SHEET);
	    dialog.setFilterNames(filterNames);
	    dialog.setFilterExtensions(filterExtensions);
	    // folder is null when defaultFile has no parent, and then no filter path is given.
	    dialog.setFilterPath((folder != null) ? folder.getAbsolutePath() : null);
	    dialog.setFileName(fileName);
	    // Makes the dialog ask for confirmation before an existing file is overwritten.
	    dialog.setOverwrite(true);

	    String path = dialog.open();
	    return (path != null) ? new File(path) : null;	
	}
	

	/**
	 * Labels are not disabled; their foreground switches between the parent's colour and dark
	 * grey. Every other control is enabled or disabled directly.
	 */
	private void enableControls(boolean enabled, Control...controls) {
		org.eclipse.swt.graphics.Color disabledColor = getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		for (Control c : controls) {
			if (c instanceof Label) {
				c.setForeground(enabled ? c.getParent().getForeground() : disabledColor);
			} else {
				c.setEnabled(enabled);
			}
		}
	}


	/**
	 * Scales 0.0–1.0 components to 0–255 by truncation, e.g. 0.5 gives 127.
	 */
	private RGB toRGB(Color color) {
		return new RGB((int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255));
	}


	/**
	 * Inverse of toRGB with alpha fixed at 1.0; 127 comes back as about 0.498, so a round trip can
	 * drift slightly.
	 */
	private Color toColor(RGB rgb) {
		return new Color(rgb.red / 255.0, rgb.green / 255.0, rgb.blue / 255.0, 1.0);
	}

	
	/**
	 * Builds a 32x16 one-bit image. 64 bytes cover 16 rows of 4 bytes, and filling them with 0xFF
	 * selects palette index 1, so every pixel takes the given colour. The old image is disposed
	 * only after the new one is set on the button.
	 */
	private void updateColorMatteImage(Button button, RGB rgb) {
		PaletteData palette = new PaletteData(new RGB[] { new RGB(0, 0, 0), rgb });
		byte[] data = new byte[64];
		Arrays.fill(data, (byte) -1);
		ImageData imageData = new ImageData(32, 16, 1, palette, 1, data);
		Image image = new Image(button.getDisplay(), imageData);
		button.setImage(image);
		if (colorMatteImage != null) {
			colorMatteImage.dispose();
		}
		colorMatteImage = image;
	}


	/**
	 * Marks the page incomplete first, then returns at the first error: no file, neither output
	 * enabled, or alpha output at too low a depth. If no error stops it, it builds warnings that
	 * still allow completion.
	 */
	private void doValidate() {
		setPageComplete(false);
		if (file == null) {
			setErrorMessage("出力ファイルが指定されていません。");
			return;
		}
		if (!videoEnabled && !audioEnabled) {
			setErrorMessage("ビデオ出力とオーディオ出力の少なくともどちらか一方は有効にする必要があります。");
			return;
		}
		if (videoEnabled) {
			// Only the two RGB-plus-alpha modes need a compressor depth of at least 32; RGB and
			// alpha alone pass.
			switch (videoChannels) {
			case RGBA_STRAIGHT:
			case RGBA_PREMULTIPLIED:
				if (vcSettings.depth < 32) {
					setErrorMessage("“RGB + アルファ” を出力するには、ビデオ圧縮の階調を “約 1670 万色以上” にする必要があります。");
					return;
				}
				break;
			}
		}
		
		StringBuilder warning = new StringBuilder();
		// A batch registration whose file BatchStore already reports as reserved only adds a
		// warning.
		if (batch && BatchStore.isReserved(file)) {
			warning.append("同名の出力ファイルでのバッチ登録がすでにあるため、保留状態で登録されます。");
			warning.append("\n");
		}
		if (videoEnabled) {
			// Rates are compared as two-decimal strings, so 30000/1001 ≈ 29.97003 and 29.97 both
			// format to "29.97" and match.
			String fpsVideoComp = String.format("%.02f", vcSettings.frameRate);
			String fpsComposition = String.format("%.02f", compositionFrameRate);
			if (!fpsVideoComp.equals(fpsComposition)) {
				warning.append("ビデオ圧縮のフレームレートがコンポジションのフレームレートと一致していません。");
				warning.append(String.format("コンポジションのフレームレートは %.02f です。", compositionFrameRate));
				warning.append("\n");
			}
		}
		// Sample rates are compared exactly, with no rounding.
		if (audioEnabled && acSettings.sampleRate != audioMode.sampleRate) {
			warning.append("内部処理形式のサンプルレートとオーディオ圧縮のサンプルレートが一致していません。");
			warning.append("\n");
		}
		// Warnings are joined by newlines, including a trailing one; null clears any earlier
		// warning.
		setMessage((warning.length() > 0) ? warning.toString() : null, WARNING);
		setErrorMessage(null);
		setPageComplete(true);
	}


	/**
	 * Copies the current choices into the static defaults so the next page constructed starts from
	 * them.
	 */
	public void saveDefaults() {
		batchDefault = batch;
		videoEnabledDefault = videoEnabled;
		videoChannelsDefault = videoChannels;
		colorMatteDefault = colorMatte;
		vcSettingsDefault = vcSettings;
		audioEnabledDefault = audioEnabled;
		audioModeDefault = audioMode;
		acSettingsDefault = acSettings;
	}
	

	/**
	 * Null until a file has been chosen in the save dialog.
	 */
	public File getFile() {
		return file;
	}


	public boolean isBatch() {
		return batch;
	}


	public boolean isVideoEnabled() {
		return videoEnabled;
	}


	public VideoChannels getVideoChannels() {
		return videoChannels;
	}


	public Color getColorMatte() {
		return colorMatte;
	}
	

	public VideoCompressorSettings getVideoCompressorSettings() {
		return vcSettings;
	}
	

	public boolean isAudioEnabled() {
		return audioEnabled;
	}


	public AudioMode getAudioMode() {
		return audioMode;
	}
	

	public AudioCompressorSettings getAudioCompressorSettings() {
		return acSettings;
	}
}
