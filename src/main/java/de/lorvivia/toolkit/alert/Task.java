package de.lorvivia.toolkit.alert;

import java.util.List;

/**
 * Basisbeschreibung eines Tasks
 */
public interface Task {
    /**
     * Länge der Message für Datenbank
     *
     */
    public static final int DB_LENGTH_MESSAGE = 512;

    /**
     * Wert erhält actionGroup, wenn die Gruppe angeteklickt, aber nicht mehr abonniert ist
     *
     */
    public static final Integer ACTIONGROUP_NOT_SUBSCRIBED = -1;

    /**
     * erlaubte ASCII Zeichen, verboten sind ' [ ] und \
     */
    public static final String ASCII = "[\\n\\r\\x20-\\x7E&&[^\\'\\[\\]\\\\]]";

    /**
     * wie ASCII, aber mit eckigen Klammern
     */
    public static final String ASCII_INCL_BRACES = "[\\n\\r\\x20-\\x7E&&[^\\'\\\\]]";
    /**
     * ASCII Zeichen
     */
    public static final String MESSAGE_CHARACTERS = "^[\\n\\r\\x20-\\x7E&&[^\\'\\\\]]+$";

    /**
     * nicht-eckige-Klammer zeichen
     */
    public static final String NOT_BRACE = "[^\\[\\]]";
    /**
     * Variablengrammatik für Message Texte
     */
    public static final String VARIABLE = "(\\[" + NOT_BRACE + "+\\])";


    /**
     * Folge von Variablen, verboten sind [ und ]
     */
    public static final String WELL_BRACED_VARIABLES = "^" + NOT_BRACE + "*(" + VARIABLE + NOT_BRACE + "*)*$";

    /**
     * alle möglichen Variablen in der Message
     *
     */
    public static final String[] VARIABLES_MESSAGE = new String[]{"[taskinstrument]", "[taskexchange]", "[taskinstrumentexchange]", "[instrumentname]", "[isin]", "[symbol]", "[instrumentexchange]", "[homeexchange]", "[exchange]", "[cause]"};
    /**
     * alle möglichen Variablen für die internen Felder
     *
     */
    public static final String[] VARIABLES_DESCRIPTION = new String[]{"[taskinstrument]", "[taskexchange]", "[taskinstrumentexchange]"};

    /**
     * @return den Task-Typ als String
     */
    public String getTaskType();

    /**
     * automatisch erzeugte id in der Datenbank
     *
     * @return die Id
     */
    public Integer getId();

    /**
     * instrumentParameter1 of this Task
     *
     * @return the instrumentParameter1
     */
    public String getInstrumentParameter1();

    /**
     * instrumentParameter2 of this Task
     *
     * @return the instrumentParameter2
     */
    public String getInstrumentParameter2();

    /**
     * Returns a "Symbol" to describe the Task.
     *
     * @return the SYMBOL
     */
    public String getSymbol1();

    /**
     * Second-instrument counterpart of getSymbol1.
     */
    public String getSymbol2();


    /**
     * Returns the exchange_parameter1 of this Task
     *
     * @return the exchange_parameter1
     */
    public String getExchangeParameter1();

    /**
     * Returns the exchange_parameter2 of this Task
     *
     * @return the exchange_parameter2
     */
    public String getExchangeParameter2();

    /**
     * exchange_type1_char for this Task
     *
     * @return the exchange_type1_char
     */
    public Character getExchangeType1Char();

    /**
     * exchange_type2_char for this Task
     *
     * @return the exchange_type2_char
     */
    public Character getExchangeType2Char();

    /**
     * the name of this Task.
     *
     * @return the task name
     */
    public String getTaskName();

    /**
     * returns the user who created this task
     *
     * @return the user
     */
    public String getOwner();

    /**
     * instrument_type1_char for this Task
     *
     * @return the instrument_type1_char
     */
    public Character getInstrumentType1Char();

    /**
     * instrument_type2_char for this Task
     *
     * @return the instrument_type2_char
     */
    public Character getInstrumentType2Char();

    /**
     * is exchange_parameter1 == home_exchange
     *
     * @return true ist exchange_parameter1 == home_exchange
     */
    public boolean getIsHomeExchange1();

    /**
     * is exchange_parameter2 == home_exchange
     *
     * @return true ist exchange_parameter2 == home_exchange
     */
    public boolean getIsHomeExchange2();

    /**
     * returns the Alert message defined in the task
     *
     * @return the message
     */
    public String getMessage();

    /**
     * returns the Alert message defined in the task
     * mit Ersetzung von Variablen in eckigen KLammern
     *
     * @return the message
     */
    public String getPreparedTaskMessage();


    /**
     * if this is a subtask of another task this returns the id of the master-task
     *
     * @return the master-task id or null if this task is not a subtask
     */
    public Integer getMasterTaskId();

    /**
     * if this task is a subtask
     *
     * @return whether a subtask or not
     */
    public boolean isSubTask();

    /**
     * returns a description for this Task
     *
     * @return the description
     */
    public String getDescription();

    /**
     * returns a prepared description for this Task
     * Werte für Variablen in der description eingesetzt
     *
     * @return the prepared description
     */
    public String getPreparedDescription();

    /**
     * returns a Link with detailed information about this Task
     *
     * @return the html-Link
     */
    public String getDescriptionLink();

    /**
     * return parameters to Subtask or NULL, if is not set
     *
     * @return the parameters
     */
    public SubTaskParameterMap getSubTaskParameters();

    /**
     * liefert die Metaparameter
     * oder null, wenn diese noch nicht gesetzt sind
     *
     * @return liefet die MetaParameter zu diesem Task
     */
    public List<MetaParameter> getMetaParameters();
}
