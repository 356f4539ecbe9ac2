package com.callazo.green.common.ui;

import com.callazo.green.common.CJLogo;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The picture shown in a frameless window, centred on the screen, while a tool starts. It is shown
 * when created and closed by dispose.
 */
public class SplashScreen
{
    private final JDialog dialog = new JDialog();

    public SplashScreen(CJLogo.LogoId logoId)
    {
        // The window is shown from within the constructor; callers only need to dispose it.
        this(new CJLogo(logoId).getIcon());
    }

    public SplashScreen(File imageFile)
    {
        // With ImageIcon, a file that cannot be read gives an empty picture rather than an
        // exception.
        this(new ImageIcon(imageFile.getPath()));
    }

    private SplashScreen(ImageIcon icon)
    {
        dialog.setUndecorated(true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(new JLabel(icon), BorderLayout.CENTER);
        // Packed before centring, so the centre is computed from the real size of the picture.
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        if (!java.awt.GraphicsEnvironment.isHeadless())
            dialog.setVisible(true);
    }

    public JDialog getDialog()
    {
        return dialog;
    }

    public void dispose()
    {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
