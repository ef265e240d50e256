/*
 * Read-only, word-wrapping text area for a news body whose font is picked from a fixed and a
 * proportional cell font taken from a Style. In AUTO mode the body text decides: text that looks
 * column-aligned gets the fixed font. The font is picked again whenever the body, the width mode
 * or the style changes, and when the style reports a tableCellFont property change. Copying
 * prepends the related news headline.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.news.News;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.regex.Pattern;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class NewsBodyArea extends JTextArea
{
    public enum FontWidth
    {
        FIXED,
        PROPORTIONAL,
        AUTO,
        ;
    }

    /**
     * Matches when, anywhere in the text (DOTALL lets the dot span lines), non-blank characters
     * are separated by two or more tabs or by four or more spaces; "Price    10" matches, "a b"
     * does not.
     */
    private final Pattern pattern = Pattern.compile(".*(\\S+((\\t{2,})|( {4,}))\\S+)+.*",Pattern.DOTALL);

    private FontWidth fontWidth = FontWidth.AUTO;
    private News relatedNews = null;

    private Style style;

    private PropertyChangeListener stylePropertyChangeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("tableCellFont".equals(evt.getPropertyName()))
            {
                resetFont();
            }
        }
    };

    public NewsBodyArea()
    {
        super();
        setBorder(null);
        setEditable(false);
        // The caret never scrolls itself into view, so replacing the text does not move an
        // enclosing scroll pane.
        setCaret(new DefaultCaret()
        {
            @Override
            protected void adjustVisibility(final Rectangle nloc)
            {
                //do nothing
            }
        });
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    @Override
    public Dimension getMinimumSize()
    {
        // A zero minimum width lets layouts shrink the area, so word wrapping rather than extra
        // width absorbs narrow space.
        return new Dimension(0,super.getMinimumSize().height);
    }

    public void resetFont(final FontWidth fontWidth)
    {
        this.fontWidth = fontWidth;
        resetFont();
    }

    private void resetFont()
    {
        // Without a style there are no fonts to pick, so a mode set through resetFont(FontWidth)
        // only takes effect once setStyle is called.
        if (style == null) return;
        final int fixedIX = style.getDescriptor().getNonTableCellStyleIndex(NewsModel.NewsStyleDescriptor.NON_TABLE_IX_FIXED_FONT);
        final int propIX = style.getDescriptor().getNonTableCellStyleIndex(NewsModel.NewsStyleDescriptor.NON_TABLE_IX_PROP_FONT);
        final Font fixedFont = style.getTableCellFont(fixedIX);
        final Font propFont = style.getTableCellFont(propIX);
        switch (fontWidth)
        {
            case FIXED:
                setFont(fixedFont);
                break;
            case PROPORTIONAL:
                setFont(propFont);
                break;
            case AUTO:
                if (pattern.matcher(getText()).matches())
                {
                    setFont(fixedFont);
                }
                else
                {
                    setFont(propFont);
                }
                break;
        }
    }

    @Override
    public void copy()
    {
        String headline = "";
        if (relatedNews != null)
        {
            headline += "Headline: " + relatedNews.getHeadline() + "\n\n";
        }
        String selection = getSelectedText();
        if (selection == null)
        {
            selection = getText();
        }
        Util.setClip(headline + selection);
    }

    @Override
    public void setLineWrap(final boolean wrap)
    {
        super.setLineWrap(wrap);
    }

    public void setBody(final String body, final News news)
    {
        relatedNews = news;
        if (body == null)
        {
            setText("");
        }
        else
        {
            setText(body);
        }
        // The font is picked after the text is set because AUTO inspects the new text.
        resetFont();
    }

    public void setStyle(final Style style)
    {
        // Detaching from the previous style stops it from changing this area's font after the
        // switch.
        if (this.style != null)
        {
            this.style.removePropertyChangeListener(stylePropertyChangeListener);
        }
        this.style = style;
        resetFont();
        if (style != null)
        {
            style.addPropertyChangeListener(stylePropertyChangeListener);
        }
    }
}
