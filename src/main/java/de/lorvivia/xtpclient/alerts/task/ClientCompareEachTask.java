/*
 * Builds the input form for a task that relates two instruments: one titled box per instrument
 * holds an instrument type combo box, an ISIN or group field, an exchange type combo box and an
 * exchange or group field. A Message box follows, holding the message text, how often to alert,
 * the revalidation interval and the way to alert. Every component placed here is created by
 * ClientTask.initFields, so that method has to run before addElements. The boxes are stacked in a
 * GridBagLayout on this panel, and each box lays out its own rows with the same layout instance.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.xtpclient.alerts.ValueList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClientCompareEachTask extends ClientTask
{
    public void addElements()
    {
        // Starts at -1 so the first y++ puts Instrument 1 at row 0. After each box,
        // y+=gridheight-1 leaves y on that box's last row, 5 here, so Instrument 2 takes rows 6 to
        // 11 and Message starts at row 12.
        int y=-1;
        GridBagLayout gridbag=new GridBagLayout();
        setLayout(gridbag);
        // The constraint objects are reused and changed between add calls. This works because
        // GridBagLayout stores a copy of the constraints when a component is added, so later
        // changes do not move components already placed.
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
        // Rows inside each box restart at 0; labels sit in column 0 and inputs span columns 1 and
        // 2.
        int y_intern=0;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        instPanel.add(new JLabel("Instrument Typ"), csLabel);
        csComboBox.gridx=1;
        instPanel.add(instrumentType1JCB, csComboBox);
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        instPanel.add(new JLabel("ISIN / Group"), csLabel);
        instPanel.add(instrumentParameter1JFTF, csDoubleText);
        y_intern++;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        instPanel.add(new JLabel("Exchange Type"), csLabel);
        csRadioButton.gridx=1;
        instPanel.add(exchangeType1JCB, csComboBox);
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        instPanel.add(new JLabel("Exchange / Group"), csLabel);
        instPanel.add(exchangeParameter1JFTF, csDoubleText);
        instPanel=new JPanel();
        y++;csInstrumentBox.gridy=y;
        add(instPanel, csInstrumentBox);
        y+=csInstrumentBox.gridheight-1;
        instPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Instrument 2"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        instPanel.setLayout(gridbag);
        y_intern=0;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        instPanel.add(new JLabel("Instrument Typ"), csLabel);
        csComboBox.gridx=1;
        instPanel.add(instrumentType2JCB, csComboBox);
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        instPanel.add(new JLabel("ISIN / Group"), csLabel);
        instPanel.add(instrumentParameter2JFTF, csDoubleText);
        y_intern++;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        instPanel.add(new JLabel("Exchange Type"), csLabel);
        csComboBox.gridx=1;
        instPanel.add(exchangeType2JCB, csComboBox);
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
        // The message field alone spans all three columns. gridx and gridwidth are restored right
        // after, so the later interval field lines up with the other inputs.
        csDoubleText.gridy=y_intern; csDoubleText.gridx=0; csDoubleText.gridwidth=3;
        messagePanel.add(messageJFTF, csDoubleText);
        csDoubleText.gridx=1; csDoubleText.gridwidth=2;
        y_intern++;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        messagePanel.add(new JLabel("alert how often"), csLabel);
        messagePanel.add(lifeCycleJCB, csComboBox);
        y_intern++;
        csLabel.gridy=y_intern; csDoubleText.gridy=y_intern;
        // The label is kept in a field so that actionPerformed can toggle it together with the
        // interval field when the life-cycle choice changes.
        revalidateIntervalLabel=new JLabel("Interval");
        revalidateIntervalLabel.setLabelFor(revalidateIntervalJFTF);
        messagePanel.add(revalidateIntervalLabel, csLabel);
        messagePanel.add(revalidateIntervalJFTF, csDoubleText);
        // Sets the initial enabled state with the same 'T' check that actionPerformed uses, since
        // no action event has fired yet while the form is being built.
        boolean isEnabled=ValueList.isEnabled(lifeCycleJCB, 'T');
        revalidateIntervalJFTF.setEnabled(isEnabled);
        revalidateIntervalLabel.setEnabled(isEnabled);
        y_intern++;
        csLabel.gridy=y_intern; csComboBox.gridy=y_intern;
        messagePanel.add(new JLabel("Way to alert"), csLabel);
        messagePanel.add(actionGroupJCB, csComboBox);
    }
}
