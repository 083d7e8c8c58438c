/*
 * Collects the settings for writing a composition to an AVI file: the output file, batch
 * registration, video channels, matte color, compressor settings and audio mode. createControl
 * builds three groups whose listeners write into the page's fields and then call doValidate, which
 * decides whether the page is complete; the wizard reads the results back through the getters.
 * Static fields hold the starting values for each new page, and saveDefaults copies the current
 * choices back into them. The nested dialog lists the DirectShow video compressors with an
 * uncompressed entry appended, keeps one edited settings object per list index, and hands the
 * selected one back only when closed with OK.
 */
package ch.welrorel.javie.app.wizards;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.app.BatchStore;
import ch.welrorel.javie.app.widgets.GridBuilder;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Util;
import ch.welrorel.javie.core.output.Output;
import ch.welrorel.javie.core.output.Output.VideoChannels;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput.VideoCompressorDescriptor;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput.VideoCompressorSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Each instance starts from the static defaults below, so pages opened in the same run share
 * starting values, but one page's edits reach later pages only through saveDefaults.
 */
public class AVIOutputSettingsWizardPage extends WizardPage {

    /**
     * 非圧縮を表すコーデック記述子
     */
    private static final VideoCompressorDescriptor VIDEOCOMPDESC_UNCOMPRESSED
            = VideoCompressorDescriptor.uncompressedDescriptor("非圧縮");

    /**
     * 設定のデフォルト (アプリケーション毎に設定を保持する)
     */
    private static boolean batchDefault = false;
    private static boolean videoEnabledDefault = true;
    private static Output.VideoChannels videoChannelsDefault = Output.VideoChannels.RGB;
    private static Color colorMatteDefault = Color.BLACK;
    /**
     * Holds a reference. The compressor dialog caches a clone of it only when its moniker matches
     * a listed compressor; otherwise the dialog starts on the uncompressed entry with fresh
     * settings.
     */
    private static VideoCompressorSettings vcSettingsDefault = new VideoCompressorSettings(VIDEOCOMPDESC_UNCOMPRESSED);
    private static boolean audioEnabledDefault = true;
    private static AudioMode audioModeDefault = AudioMode.STEREO_48KHZ_INT16;

    /**
     * Passed to the compressor dialog, which uses it to list compressors and to open their
     * configuration dialogs.
     */
    private final Composition composition;
    /**
     * Must be non-null: the file button reads its parent folder and name to seed the save dialog.
     * Each successful choice replaces it, so the next dialog opens at the last choice.
     */
    private File defaultFile;

    /**
     * Stays null until a file is picked in the save dialog; doValidate keeps the page incomplete
     * while it is null.
     */
    private File file;
    /**
     * Each per-page value starts from its static default and is changed only by the widget
     * listeners.
     */
    private boolean batch = batchDefault;
    private boolean videoEnabled = videoEnabledDefault;
    private Output.VideoChannels videoChannels = videoChannelsDefault;
    private Color colorMatte = colorMatteDefault;
    private VideoCompressorSettings vcSettings = vcSettingsDefault;
    private boolean audioEnabled = audioEnabledDefault;
    private AudioMode audioMode = audioModeDefault;

    /**
     * Swatch shown on the matte button. The page owns it, replaces it in updateColorMatteImage and
     * frees it in dispose.
     */
    private Image colorMatteImage;

    /**
     * Only stores the inputs; no widgets exist until createControl runs.
     */
    public AVIOutputSettingsWizardPage(Composition composition, File defaultFile) {
        super("AVIOutputSettingsWizardPage");
        setTitle("出力設定");
        this.composition = composition;
        this.defaultFile = defaultFile;
    }

    @Override
    public void dispose() {
        // Frees the native image held for the matte swatch; nulling the field keeps a second
        // dispose call from freeing it twice.
        if (colorMatteImage != null) {
            colorMatteImage.dispose();
            colorMatteImage = null;
        }
        super.dispose();
    }

    @Override
    public void createControl(Composite parent) {
        // One column with zero vertical spacing, so the gaps between the three groups come only
        // from the 15 by 15 spacer composites added between them.
        GridBuilder gb = new GridBuilder(parent, 1, false);
        ((GridLayout) gb.getComposite().getLayout()).verticalSpacing = 0;

        // 出力ファイルの設定
        createFileGroup(gb);

        // すこし間隔を空ける
        gb.size(15, 15).composite(SWT.NONE);

        // ビデオ出力の設定
        createVideoGroup(gb);

        // すこし間隔を空ける
        gb.size(15, 15).composite(SWT.NONE);

        // オーディオ出力の設定
        createAudioGroup(gb);

        Composite grid = gb.getComposite();
        grid.setTabList(gb.getTabList());
        setControl(grid);
        // Runs once at creation, so the page opens incomplete with the missing-file error, because
        // file starts null.
        doValidate();
    }

    private void createFileGroup(GridBuilder gb) {
        Group group = gb.hAlign(GridData.FILL).group(SWT.NONE, null);
        group.setLayout(new FillLayout(SWT.HORIZONTAL));

        // Three columns: the label takes one and the path field two on the first row; the spacer,
        // batch check and file button fill the second row.
        GridBuilder gb2 = new GridBuilder(group, 3, false);
        GridLayout layout = (GridLayout) gb2.getComposite().getLayout();
        layout.marginWidth = 15;

        // 出力ファイルの設定
        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "出力ファイル:");
        // Read-only, so the path can only be set through the save dialog. setBackground below
        // gives it a white background, so it still looks like an input field.
        Text fileText = gb2.hSpan(2).hAlign(SWT.FILL).hGrab().text(SWT.READ_ONLY, "");

        gb2.hSpan(1).size(10, 10).composite(SWT.NONE);

        Button batchCheck = gb2.hSpan(1).hAlign(SWT.LEFT).button(SWT.CHECK, "バッチ登録");
        Button fileButton = gb2.hSpan(1).hAlign(SWT.RIGHT).tabBefore(batchCheck)
                .button(SWT.PUSH, "ファイルを指定...");

        fileText.setBackground(fileText.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // Toggling the batch check revalidates, because the duplicate-batch warning in doValidate
        // depends on it.
        batchCheck.setSelection(batch);
        batchCheck.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                batch = ((Button) e.widget).getSelection();
                doValidate();
            }
        });
        // Initial focus goes to the file button, since a file is the one input the page cannot
        // complete without.
        fileButton.setFocus();
        fileButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The save dialog opens in the folder of defaultFile with its name prefilled; a
                // null return means the user cancelled, and nothing changes.
                File newFile = showSaveDialog(defaultFile.getParentFile(), defaultFile.getName());
                if (newFile != null) {
                    file = newFile;
                    // Remembering the choice in defaultFile makes a second click start from the
                    // file just picked.
                    defaultFile = newFile;
                    fileText.setText(newFile.getAbsolutePath());
                    fileText.setFocus();
                    fileText.selectAll();
                    doValidate();
                }
            }
        });

        Composite grid2 = gb2.getComposite();
        grid2.setTabList(gb2.getTabList());
    }

    private void createVideoGroup(GridBuilder gb) {
        // Display names for the channel combo; their positions are used as VideoChannels ordinals.
        final String[] channelItems = new String[] {
            "RGB",
            "アルファ",
            "RGB + アルファ（ストレート）",
            "RGB + アルファ（乗算済み）"
        };

        // 「ビデオ出力」チェックボックス
        Button enabledCheck = gb.hAlign(SWT.LEFT).hGrab().button(SWT.CHECK, "ビデオ出力");
        enabledCheck.setSelection(videoEnabled);

        // グループ
        Group group = gb.hAlign(GridData.FILL).group(SWT.NONE, null);
        group.setLayout(new FillLayout(SWT.HORIZONTAL));

        // Six columns: row one is channel label (1), combo (2), spacer (1), matte label (1) and
        // matte button (1); row two is compressor label (1), settings button (1) and compressor
        // name spanning 4.
        GridBuilder gb2 = new GridBuilder(group, 6, false);
        GridLayout layout = (GridLayout) gb2.getComposite().getLayout();
        layout.marginWidth = 15;
        layout.marginBottom = 3;

        // 出力チャンネルの設定
        final Label chLabel = gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "出力チャンネル:");
        // The combo index must equal the VideoChannels ordinal. channelItems has to list the
        // channels in enum order, or the initial selection and the listener below pick the wrong
        // constant or go out of bounds.
        final Combo chCombo = gb2.hSpan(2).hAlign(SWT.LEFT).combo(SWT.READ_ONLY, 0,
                channelItems, channelItems[videoChannels.ordinal()]);

        gb2.hSpan(1).size(10, 10).composite(SWT.NONE);

        // 背景色の設定
        final Label matteLabel = gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "カラーマット:");
        final Button matteButton = gb2.hSpan(1).hAlign(SWT.LEFT).button(SWT.PUSH | SWT.FLAT, "");

        // ビデオ圧縮の設定
        final Label vcompLabel = gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "ビデオ圧縮:");
        final Button vcompButton = gb2.hSpan(1).hAlign(SWT.LEFT).button(SWT.PUSH, "設定...");
        final Label vcompName = gb2.hSpan(4).hAlign(GridData.FILL).hGrab().label(SWT.NONE, vcSettings.friendlyName);

        // The initial enabled states mirror the listeners below: channel and compressor controls
        // follow the video check, and the matte controls are on only when video is on and the
        // channels are premultiplied RGB plus alpha.
        enableControls(videoEnabled,
                chLabel, chCombo,
                vcompLabel, vcompButton, vcompName);
        enableControls(videoEnabled && videoChannels == VideoChannels.RGBA_PREMULTIPLIED,
                matteLabel, matteButton);
        // The matte button has no text; its image is a solid swatch of the current matte color.
        updateColorMatteImage(matteButton, toRGB(colorMatte));

        enabledCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Turning video off also disables the matte controls, whatever channel mode is
                // selected.
                videoEnabled = enabledCheck.getSelection();
                enableControls(videoEnabled,
                        chLabel, chCombo,
                        vcompLabel, vcompButton, vcompName);
                enableControls(videoEnabled && videoChannels == VideoChannels.RGBA_PREMULTIPLIED,
                        matteLabel, matteButton);
                doValidate();
            }
        });

        chCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The index maps straight to an ordinal, e.g. index 3 selects the fourth
                // VideoChannels constant. The matte check needs only the channel mode here,
                // because the combo is disabled whenever video is off.
                videoChannels = Output.VideoChannels.values()[chCombo.getSelectionIndex()];
                enableControls(videoChannels == VideoChannels.RGBA_PREMULTIPLIED,
                        matteLabel, matteButton);
                doValidate();
            }
        });
        matteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The color dialog opens on the current matte; a null result means cancel and
                // leaves colorMatte and the swatch unchanged.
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
                // The dialog edits its own settings objects; vcSettings and the displayed name are
                // replaced only when the user confirms with OK.
                VideoCompressorSettingsDialog dialog
                        = new VideoCompressorSettingsDialog(getShell(), composition, vcSettings);
                if (dialog.open() == Window.OK) {
                    vcSettings = dialog.getSettings();
                    vcompName.setText(vcSettings.friendlyName);
                    doValidate();
                }
            }
        });
        Composite grid2 = gb2.getComposite();
        grid2.setTabList(gb2.getTabList());
    }

    private void createAudioGroup(GridBuilder gb) {
        final String[] audioItems = new String[] {
            "48kHz, 16bit",
            "48kHz, 32bit",
            "48kHz, 32bit浮動小数",
            "96kHz, 16bit",
            "96kHz, 32bit",
            "96kHz, 32bit浮動小数"
        };

        // 「オーディオ出力」チェックボックス
        Button enabledCheck = gb.hAlign(SWT.LEFT).hGrab().button(SWT.CHECK, "オーディオ出力");
        enabledCheck.setSelection(audioEnabled);

        // グループ
        Group group = gb.hAlign(GridData.FILL).group(SWT.NONE, null);
        group.setLayout(new FillLayout(SWT.HORIZONTAL));

        // Two columns: the mode label and its combo.
        GridBuilder gb3 = new GridBuilder(group, 2, false);
        GridLayout layout = (GridLayout) gb3.getComposite().getLayout();
        layout.marginWidth = 15;
        layout.marginBottom = 3;

        // サンプリング周波数とビット解像度の設定
        final Label amodeLabel = gb3.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "内部処理形式:");
        // Same rule as the channel combo: audioItems must follow the AudioMode enum order, because
        // the selection index is used directly as an ordinal.
        final Combo amodeCombo = gb3.hSpan(1).hAlign(SWT.LEFT)
                .combo(SWT.READ_ONLY, 0, audioItems, audioItems[audioMode.ordinal()]);

        // The mode controls start enabled or disabled to match the audio check.
        enableControls(audioEnabled,
                amodeLabel, amodeCombo);


        enabledCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                audioEnabled = enabledCheck.getSelection();
                enableControls(audioEnabled,
                        amodeLabel, amodeCombo);
                doValidate();
            }
        });
        amodeCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The index maps straight to an AudioMode ordinal, e.g. index 4 is the fifth
                // constant.
                audioMode = AudioMode.values()[amodeCombo.getSelectionIndex()];
                doValidate();
            }
        });

        Composite grid3 = gb3.getComposite();
        grid3.setTabList(gb3.getTabList());
    }

    /**
     * Opens a save dialog filtered to AVI files and returns the chosen file, or null when the user
     * cancels.
     */
    private File showSaveDialog(File folder, String fileName) {
        String[] filterNames = new String[] {
            "AVI ファイル",
            "すべてのファイル"
        };
        String[] filterExtensions = new String[] {
            "*.avi",
            "*"
        };
        // On the Windows platforms the all-files pattern becomes *.* in place of *.
        String platform = SWT.getPlatform();
        if (platform.equals("win32") || platform.equals("wpf")) {
            filterExtensions[filterExtensions.length - 1] = "*.*";
        }

        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE | SWT.SHEET);
        dialog.setFilterNames(filterNames);
        dialog.setFilterExtensions(filterExtensions);
        // A null folder leaves the starting folder to the dialog.
        dialog.setFilterPath(folder != null ? folder.getAbsolutePath() : null);
        dialog.setFileName(fileName);
        // The dialog asks for confirmation when an existing file is chosen, so a returned path may
        // name a file the user agreed to overwrite.
        dialog.setOverwrite(true);

        String path = dialog.open();
        return path != null ? new File(path) : null;
    }

    /**
     * Labels are never disabled: they are recolored dark gray when off and given their parent's
     * foreground when on. Every other control is enabled or disabled directly.
     */
    private void enableControls(boolean enabled, Control ... controls) {
        final org.eclipse.swt.graphics.Color disabledColor = getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);

        for (Control c : controls) {
            if (c instanceof Label) {
                c.setForeground(enabled ? c.getParent().getForeground() : disabledColor);
            }
            else {
                c.setEnabled(enabled);
            }
        }
    }

    /**
     * Scales each 0.0 to 1.0 channel to 0 to 255 and truncates, e.g. 0.5 gives 127; alpha is
     * dropped.
     */
    private RGB toRGB(Color color) {
        return new RGB((int) (color.r * 255.0), (int) (color.g * 255.0), (int) (color.b * 255.0));
    }

    /**
     * Inverse scaling with alpha fixed at 1.0, e.g. 127 gives 127/255, about 0.498, so a matte of
     * 0.5 comes back from the color dialog as 0.498.
     */
    private Color toColor(RGB rgb) {
        return new Color(rgb.red / 255.0, rgb.green / 255.0, rgb.blue / 255.0, 1.0);
    }

    private void updateColorMatteImage(Button button, RGB rgb) {
        // Palette index 0 is black and index 1 is the chosen color.
        PaletteData palette = new PaletteData(new RGB[] { new RGB(0x00, 0x00, 0x00), rgb });
        // A 32 by 16 image at one bit per pixel with one-byte row padding needs 4 bytes per row
        // times 16 rows, 64 bytes; setting every bit to 1 makes every pixel use palette index 1,
        // the matte color.
        byte[] data = new byte[64];
        Arrays.fill(data, (byte) 0xff);
        ImageData imageData = new ImageData(32, 16, 1, palette, 1, data);

        Image image = new Image(button.getDisplay(), imageData);
        // The new image is set on the button before the old one is disposed, so the button never
        // shows a disposed image.
        button.setImage(image);
        if (colorMatteImage != null) {
            colorMatteImage.dispose();
        }
        colorMatteImage = image;
    }

    /**
     * Marks the page incomplete first, so each early return below leaves it incomplete with its
     * error shown. Checks run in order: a file must be chosen, then video or audio must be on;
     * only after both pass is the error cleared and the page completed.
     */
    private void doValidate() {
        setPageComplete(false);

        if (file == null) {
            setErrorMessage("出力ファイルが指定されていません。");
            return;
        }
        if (!(videoEnabled || audioEnabled)) {
            setErrorMessage("ビデオ出力とオーディオ出力の少なくともどちらか一方は有効にする必要があります。");
            return;
        }

        StringBuilder warning = new StringBuilder();

        // An existing batch entry for the same file is only a warning. The page still completes,
        // and setMessage below clears the message when no warning applies.
        if (batch && BatchStore.isReserved(file)) {
            warning.append("同名の出力ファイルでのバッチ登録がすでにあるため、保留状態で登録されます。\n");
        }

        setMessage(warning.length() > 0 ? warning.toString() : null, WizardPage.WARNING);
        setErrorMessage(null);
        setPageComplete(true);
    }

    /**
     * Copies the current choices into the static defaults so the next page created in this run
     * starts from them; nothing carries over until this is called.
     */
    public void saveDefaults() {
        batchDefault = batch;
        videoEnabledDefault = videoEnabled;
        videoChannelsDefault = videoChannels;
        colorMatteDefault = colorMatte;
        vcSettingsDefault = vcSettings;
        audioEnabledDefault = audioEnabled;
        audioModeDefault = audioMode;
    }

    /**
     * Null until a file is chosen; the page cannot complete while it is null.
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

    /**
     * Dialog for VideoCompressorSettings
     */
    static class VideoCompressorSettingsDialog extends Dialog {

        /**
         * Used to list compressors and to open a compressor's configuration dialog.
         */
        private final Composition composition;

        /**
         * Sorted by friendly name with the uncompressed descriptor appended last; combo indexes,
         * selectedIndex and the cache keys all refer to positions in this list.
         */
        private final List<VideoCompressorDescriptor> compressors;
        /**
         * Settings per list index, created lazily by updateControls, so switching compressors back
         * and forth keeps what was typed for each one while the dialog is open.
         */
        private final Map<Integer, VideoCompressorSettings> settingsCache = Util.newMap();

        /**
         * Position in compressors of the compressor shown in the combo and fields.
         */
        int selectedIndex;

        Combo compressorCombo;
        private Text qualityText;
        private Text keyFrameText;
        private Text PFramesText;
        private Text bitRateText;
        private Text windowSizeText;
        private Button configButton;
        private Button resetButton;
        private Button aboutButton;
        private Label errorLabel;

        /**
         * True while updateControls writes the text fields. setText fires the modify listener, and
         * without this flag updateSettings would parse fields still holding the previous
         * compressor's values and store them in the new compressor's settings.
         */
        boolean updatingControls;

        /**
         * The returned compressor list is sorted and appended to in place, so it must be
         * modifiable.
         */
        private VideoCompressorSettingsDialog(
                Shell parentShell, Composition composition, VideoCompressorSettings defaultSettings) {
            super(parentShell);

            this.composition = composition;
            this.compressors = WindowsDirectShowOutput.listVideoCompressors(composition);
            Collections.sort(compressors, new Comparator<VideoCompressorDescriptor>() {
                @Override
                public int compare(VideoCompressorDescriptor o1, VideoCompressorDescriptor o2) {
                    return o1.friendlyName.compareTo(o2.friendlyName);
                }
            });
            compressors.add(VIDEOCOMPDESC_UNCOMPRESSED);
            // The default selection is the uncompressed entry at the end of the list.
            selectedIndex = compressors.size() - 1;

            // The loop stops before the appended uncompressed entry. A match by moniker caches a
            // clone of the defaults at that index and selects it; with no match the selection
            // stays on uncompressed and nothing is cached yet.
            for (int i = 0, n = compressors.size() - 1; i < n ; ++i) {
                VideoCompressorDescriptor desc = compressors.get(i);
                if (desc.moniker.equals(defaultSettings.moniker)) {
                    settingsCache.put(i, defaultSettings.clone());

                    selectedIndex = i;
                    break;
                }
            }
        }

        /**
         * Returns the cached settings for the selected index; updateControls creates that entry
         * whenever it runs, and create and every combo change call it.
         */
        private VideoCompressorSettings getSettings() {
            return settingsCache.get(selectedIndex);
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("ビデオ圧縮");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            List<String> compressorNames = Util.newList();
            for (VideoCompressorDescriptor desc : compressors) {
                compressorNames.add(desc.friendlyName);
            }

            // Ten equal-width columns; each settings row is a 3-column label, a 2-column field, a
            // 2-column unit label or spacer and a 3-column button, 10 in all.
            GridBuilder gb = new GridBuilder(composite, 10, true);

            // 圧縮プログラム
            gb.hSpan(2).hAlign(SWT.RIGHT).hGrab()
                    .label(SWT.NONE, "圧縮プログラム:");
            compressorCombo = gb.hSpan(8).hAlign(SWT.FILL).hGrab()
                    .combo(SWT.READ_ONLY, compressorNames.toArray(new String[compressorNames.size()]));
            gb.hSpan(10).size(10, 10).composite(SWT.NONE);

            // 圧縮の品質
            gb.hSpan(3).hAlign(SWT.RIGHT).hGrab()
                    .label(SWT.NONE, "圧縮の品質 (0～100):");
            qualityText = gb.hSpan(2).hAlign(SWT.FILL).hGrab().tabAfter(compressorCombo)
                    .text(SWT.BORDER, "");
            gb.hSpan(2).size(10, 10).composite(SWT.NONE);
            configButton = gb.hSpan(3).hAlign(SWT.FILL).hGrab()
                    .button(SWT.PUSH, "設定");

            // キーフレーム
            gb.hSpan(3).hAlign(SWT.RIGHT).hGrab()
                    .label(SWT.NONE, "キーフレーム (0:無し):");
            keyFrameText = gb.hSpan(2).hAlign(SWT.FILL).hGrab().tabAfter(qualityText)
                    .text(SWT.BORDER, "");
            gb.hSpan(2).hAlign(SWT.FILL).hGrab()
                    .label(SWT.NONE, "フレームごと");
            resetButton = gb.hSpan(3).hAlign(SWT.FILL).hGrab()
                    .button(SWT.PUSH, "標準に戻す");

            // キーフレーム毎のPフレーム
            gb.hSpan(3).hAlign(SWT.RIGHT).hGrab()
                    .label(SWT.NONE, "ｷｰﾌﾚｰﾑ毎のPﾌﾚｰﾑ:");
            PFramesText = gb.hSpan(2).hAlign(SWT.FILL).hGrab().tabAfter(keyFrameText)
                    .text(SWT.BORDER, "");
            gb.hSpan(2).hAlign(SWT.FILL).hGrab()
                    .label(SWT.NONE, "フレーム");
            aboutButton = gb.hSpan(3).hAlign(SWT.FILL).hGrab()
                    .button(SWT.PUSH, "バージョン情報");

            // データレート
            gb.hSpan(3).hAlign(SWT.RIGHT).hGrab()
                    .label(SWT.NONE, "データレート (0:無し):");
            bitRateText = gb.hSpan(2).hAlign(SWT.FILL).hGrab().tabAfter(PFramesText)
                    .text(SWT.BORDER, "");
            gb.hSpan(2).hAlign(SWT.FILL).hGrab()
                    .label(SWT.NONE, "KB/秒");
            // レイアウトを揃えるための非表示ボタン
            gb.hSpan(3).hAlign(SWT.FILL).hGrab()
                    .button(SWT.PUSH, "").setVisible(false);

            // ウインドウサイズ
            gb.hSpan(3).hAlign(SWT.RIGHT).hGrab()
                    .label(SWT.NONE, "ウインドウサイズ:");
            windowSizeText = gb.hSpan(2).hAlign(SWT.FILL).hGrab().tabAfter(bitRateText)
                    .text(SWT.BORDER, "");
            gb.hSpan(2).hAlign(SWT.FILL).hGrab()
                    .label(SWT.NONE, "フレーム");
            // レイアウトを揃えるための非表示ボタン
            gb.hSpan(3).hAlign(SWT.FILL).hGrab()
                    .button(SWT.PUSH, "").setVisible(false);


            // スペースとエラー表示
            gb.hSpan(10).size(15, 15).composite(SWT.NONE);
            errorLabel = gb.hSpan(10).hAlign(SWT.FILL).hGrab().label(SWT.NONE, "");

            // All five fields share one listener, so editing any of them revalidates every enabled
            // field at once.
            ModifyListener modifyListener = new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    if (!updatingControls) {
                        updateSettings();
                    }
                }
            };
            qualityText.addModifyListener(modifyListener);
            keyFrameText.addModifyListener(modifyListener);
            PFramesText.addModifyListener(modifyListener);
            bitRateText.addModifyListener(modifyListener);
            windowSizeText.addModifyListener(modifyListener);

            configButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    config();
                }
            });
            resetButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    reset();
                }
            });
            aboutButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    about();
                }
            });

            // Selects the compressor chosen in the constructor; the fields are filled later in
            // create, because updateControls needs the OK button.
            compressorCombo.setVisibleItemCount(20);
            compressorCombo.select(selectedIndex);
            compressorCombo.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Switching compressors loads the cached or fresh settings for the new index
                    // into the fields.
                    selectedIndex = compressorCombo.getSelectionIndex();
                    updateControls();
                }
            });

            Composite grid = gb.getComposite();
            grid.setTabList(gb.getTabList());

            return composite;
        }

        @Override
        public void create() {
            // super.create builds the button bar after the dialog area, and updateControls needs
            // getButton(OK), so it can only run after this call.
            super.create();
            updateControls();
        }

        /**
         * A field the compressor can't use is disabled and emptied; updateSettings skips it
         * through the same capability flag.
         */
        private void updateText(Text control, boolean enabled, String text) {
            control.setEnabled(enabled);
            control.setText(enabled ? text : "");
        }

        /**
         * Update controls according to current settings.
         */
        final void updateControls() {
            updatingControls = true;
            try {
                VideoCompressorDescriptor desc = compressors.get(selectedIndex);
                // Creates and caches default settings the first time an index is shown.
                VideoCompressorSettings settings = settingsCache.get(selectedIndex);
                if (settings == null) {
                    settings = new VideoCompressorSettings(desc);
                    settingsCache.put(selectedIndex, settings);
                }

                // Quality is stored as a fraction and shown as a truncated whole percent, e.g.
                // 0.755 shows as 75.
                updateText(qualityText, desc.canQuality, String.valueOf((int) (settings.quality * 100.0)));
                updateText(keyFrameText, desc.canKeyFrame, String.valueOf(settings.keyFrameRate));
                updateText(PFramesText, desc.canBFrame, String.valueOf(settings.PFramesPerKey));
                // The field shows the stored bitRate divided by 8192 (shift right by 13), e.g.
                // 819200 shows as 100. updateSettings() applies the inverse.
                updateText(bitRateText, desc.canCrunch, String.valueOf(settings.bitRate >> 13));
                updateText(windowSizeText, desc.canWindow, String.valueOf(settings.windowSize));

                // Reset is enabled if the compressor supports any adjustable setting or a
                // configuration dialog.
                boolean enableReset = desc.canQuality | desc.canKeyFrame | desc.canBFrame
                        | desc.canCrunch | desc.canWindow | desc.canConfigDialog;
                configButton.setEnabled(desc.canConfigDialog);
                resetButton.setEnabled(enableReset);
                aboutButton.setEnabled(desc.canAboutDialog);
                // Loaded settings are treated as valid, so the error is cleared and OK enabled.
                errorMessage(null);
                dialogComplete(true);
            }
            finally {
                updatingControls = false;
            }
        }

        /**
         * Update settings according to current controls.
         */
        final void updateSettings() {
            // OK stays disabled on every early return below, so a bad field can't be confirmed.
            dialogComplete(false);

            VideoCompressorDescriptor desc = compressors.get(selectedIndex);
            VideoCompressorSettings settings = settingsCache.get(selectedIndex);
            // Starting from the cached values means fields the compressor doesn't support keep
            // what they had.
            double quality = settings.quality;
            int keyFrameRate = settings.keyFrameRate;
            int PFramesPerKey = settings.PFramesPerKey;
            long bitRate = settings.bitRate;
            long windowSize = settings.windowSize;


            if (desc.canQuality) {
                try {
                    // Only whole numbers parse; a failure maps to -1 so it fails the range check
                    // below.
                    quality = Integer.parseInt(qualityText.getText().trim());
                }
                catch (NumberFormatException e) {
                    quality = -1.0;
                }
                if (quality < 0.0 || quality > 100.0) {
                    errorMessage("圧縮の品質には0から100までの整数を入力してください。");
                    return;
                }
                // e.g. 75 is stored as 0.75.
                quality /= 100.0;
            }
            if (desc.canKeyFrame) {
                try {
                    keyFrameRate = Integer.parseInt(keyFrameText.getText().trim());
                }
                catch (NumberFormatException e) {
                    // A failed parse becomes -1 so it falls into the negative-value error.
                    keyFrameRate = -1;
                }
                if (keyFrameRate < 0) {
                    errorMessage("キーフレームには0以上の整数を入力してください。");
                    return;
                }
            }
            if (desc.canBFrame) {
                try {
                    PFramesPerKey = Integer.parseInt(PFramesText.getText().trim());
                }
                catch (NumberFormatException e) {
                    PFramesPerKey = -1;
                }
                if (PFramesPerKey < 0) {
                    errorMessage("ｷｰﾌﾚｰﾑ毎のPﾌﾚｰﾑには0以上の整数を入力してください。");
                    return;
                }
            }
            if (desc.canCrunch) {
                try {
                    bitRate = Integer.parseInt(bitRateText.getText().trim());
                }
                catch (NumberFormatException e) {
                    bitRate = -1;
                }
                if (bitRate < 0) {
                    errorMessage("データレートには0以上の整数を入力してください。");
                    return;
                }
                // The typed value is multiplied by 8192 and capped at Integer.MAX_VALUE, e.g. 100
                // becomes 819200, while 300000 would be 2457600000 and is capped at 2147483647.
                bitRate = Math.min(bitRate << 13, Integer.MAX_VALUE);
            }
            if (desc.canWindow) {
                try {
                    windowSize = Long.parseLong(windowSizeText.getText().trim());
                }
                catch (NumberFormatException e) {
                    // A failed parse maps to 0, which fails the at-least-one check.
                    windowSize = 0;
                }
                if (windowSize <= 0) {
                    errorMessage("ウインドウサイズには1以上の整数を入力してください。");
                    return;
                }
            }
            // Settings are written only after every enabled field passed, so one bad field leaves
            // all cached values unchanged.
            settings.quality = quality;
            settings.keyFrameRate = keyFrameRate;
            settings.PFramesPerKey = PFramesPerKey;
            settings.bitRate = bitRate;
            settings.windowSize = windowSize;

            errorMessage(null);
            dialogComplete(true);
        }

        private void errorMessage(String message) {
            errorLabel.setText(message != null ? message : "");
        }

        /**
         * Requires the button bar to exist; getButton returns the dialog's OK button.
         */
        private void dialogComplete(boolean complete) {
            Button okButton = getButton(OK);
            okButton.setEnabled(complete);
        }

        /**
         * Discards the cached edits for the selected compressor and reloads the fields from fresh
         * defaults for its descriptor.
         */
        final void reset() {
            VideoCompressorDescriptor desc = compressors.get(selectedIndex);
            settingsCache.put(selectedIndex, new VideoCompressorSettings(desc));

            updateControls();
        }

        /**
         * Passes the cached settings object for the selected index and the dialog's native window
         * handle to the compressor's configuration dialog.
         */
        final void config() {
            VideoCompressorDescriptor desc = compressors.get(selectedIndex);
            VideoCompressorSettings settings = settingsCache.get(selectedIndex);
            WindowsDirectShowOutput.openVideoCompressorConfigDialog(composition, desc, settings, getHWND());
        }

        /**
         * Opens the compressor's own about box, parented to this dialog's native window.
         */
        final void about() {
            VideoCompressorDescriptor desc = compressors.get(selectedIndex);
            WindowsDirectShowOutput.openVideoCompressorAboutDialog(desc, getHWND());
        }

        /**
         * Reads the Shell's public handle field by reflection and widens it through Number, so it
         * works whether the platform stores the handle as an int or a long. Lookup failures are
         * rethrown as unchecked JavieRuntimeException.
         */
        private long getHWND() {
            try {
                // プラットフォーム依存の handle フィールドをリフレクションで取得する
                Shell shell = getShell();
                Field handleField = shell.getClass().getField("handle");
                return ((Number) handleField.get(shell)).longValue();
            }
            catch (NoSuchFieldException e) {
                throw new JavieRuntimeException(e);
            }
            catch (IllegalAccessException e) {
                throw new JavieRuntimeException(e);
            }
        }
    }
}
