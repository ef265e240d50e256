/*
 * Builds the form for a task whose two instrument boxes hold only the instrument and exchange text
 * fields. Unlike the compare-each form it places no instrument or exchange type combo boxes,
 * though initFields still creates them and updateStoredData still copies their selection into
 * TaskData. The first box labels its fields ISIN and Exchange, the second ISIN / Group and
 * Exchange / Group. The Message box and the outer row stacking match the compare-each form, and
 * all components come from ClientTask.initFields, which has to run first.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.xtpclient.alerts.ValueList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClientSimpleTask extends ClientTask
{
    public void addElements()
    {
        // Each box takes six outer rows: y++ moves to the box's first row and y+=5 to its last.
        // This gives starting rows 0, 6 and 12 for the three boxes.
        int y=-1;
        GridBagLayout gridbag=new GridBagLayout();
        setLayout(gridbag);
        // Reusing one constraint object across add calls is fine because GridBagLayout copies the
        // constraints it is given.
        GridBagConstraints csLabel=new GridBagConstraints();
        csLabel.gridwidth=1;
        csLabel.anchor= GridBagConstraints.WEST;
        csLabel.gridx=0;
        csLabel.insets=new Insets(0, 5, 0, 5);
        GridBagConstraints csDoubleText=new GridBagConstraints();
        csDoubleText.gridwidth=2;
        csDoubleText.anchor= GridBagConstraints.CENTER;
        csDoubleText.fill= GridBagConstraints.HORIZONTAL;
        csDoubleText.gridx=1;
        csDoubleText.insets=new Insets(2, 5, 2, 5);
        GridBagConstraints csComboBox=new GridBagConstraints();
        csComboBox.gridwidth=2;
        csComboBox.anchor= GridBagConstraints.CENTER;
        csComboBox.fill= GridBagConstraints.HORIZONTAL;
        csComboBox.gridx=1;
        csComboBox.insets=new Insets(5, 5, 5, 5);
        GridBagConstraints csInstrumentBox=new GridBagConstraints();
        csInstrumentBox.gridwidth=3;
        csInstrumentBox.gridheight=6;
        csInstrumentBox.anchor= GridBagConstraints.NORTHWEST;
        csInstrumentBox.gridx=0;
        csInstrumentBox.fill= GridBagConstraints.HORIZONTAL;
        GridBagConstraints csRadioButton=new GridBagConstraints();
        csRadioButton.gridwidth=1;
        csRadioButton.anchor= GridBagConstraints.WEST;
        csRadioButton.gridy=-1;
        JPanel instPanel=new JPanel();
        y++;csInstrumentBox.gridy=y;
        add(instPanel, csInstrumentBox);
        y+=csInstrumentBox.gridheight-1;
        instPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Instrument 1"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        instPanel.setLayout(gridbag);
        // Starting at -1 and incrementing before each row puts the first row at 0. Each box then
        // has rows 0 and 1, with the label in column 0 and the field spanning columns 1 and 2.
        int y_intern=-1;
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        instPanel.add(new JLabel("ISIN"), csLabel);
        instPanel.add(instrumentParameter1JFTF, csDoubleText);
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        instPanel.add(new JLabel("Exchange"), csLabel);
        instPanel.add(exchangeParameter1JFTF, csDoubleText);
        instPanel=new JPanel();
        y++;csInstrumentBox.gridy=y;
        add(instPanel, csInstrumentBox);
        y+=csInstrumentBox.gridheight-1;
        instPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Instrument 2"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        instPanel.setLayout(gridbag);
        y_intern=-1;
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        instPanel.add(new JLabel("ISIN / Group"), csLabel);
        instPanel.add(instrumentParameter2JFTF, csDoubleText);
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        instPanel.add(new JLabel("Exchange / Group"), csLabel);
        instPanel.add(exchangeParameter2JFTF, csDoubleText);
        JPanel messagePanel=new JPanel();
        y++;csInstrumentBox.gridy=y;
        add(messagePanel, csInstrumentBox);
        y+=csInstrumentBox.gridheight-1;
        messagePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Message"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        messagePanel.setLayout(gridbag);
        y_intern=0;
        // Widening to three columns lets the message field span the whole box. Restoring gridx 1
        // and width 2 keeps the interval field aligned under the combo boxes.
        csDoubleText.gridy=y_intern; csDoubleText.gridx=0; csDoubleText.gridwidth=3;
        messagePanel.add(messageJFTF, csDoubleText);
        csDoubleText.gridx=1; csDoubleText.gridwidth=2;
        y_intern++;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        messagePanel.add(new JLabel("alert how often"), csLabel);
        messagePanel.add(lifeCycleJCB, csComboBox);
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        revalidateIntervalLabel=new JLabel("Interval");
        revalidateIntervalLabel.setLabelFor(revalidateIntervalJFTF);
        messagePanel.add(revalidateIntervalLabel, csLabel);
        messagePanel.add(revalidateIntervalJFTF, csDoubleText);
        // The interval field and its label start enabled only if ValueList.isEnabled accepts the
        // current life-cycle choice with 'T', the same test that actionPerformed repeats on later
        // changes.
        boolean isEnabled=ValueList.isEnabled(lifeCycleJCB, 'T');
        revalidateIntervalJFTF.setEnabled(isEnabled);
        revalidateIntervalLabel.setEnabled(isEnabled);
        y_intern++;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        messagePanel.add(new JLabel("Way to alert"), csLabel);
        messagePanel.add(actionGroupJCB, csComboBox);
    }
}
