/*
 * Holds the chosen session idle timeout as one of a fixed set of TimeoutSetting constants and
 * pushes each choice to the environment through setSessionTimeout. The constructor derives an
 * upper bound from the environment property tbmx.client.idleTimeout.maxSeconds, and
 * isTimeoutAllowed checks candidate values against it. The choice is saved as milliseconds and, on
 * load, mapped back to the constant with that value.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.logging.Logger;

/**
 * Session timeout settings.
 */
public class CDSessionTimeoutSettings implements XTPSettings.SettingsStorable
{
    private static final Logger logger = Logger.getLogger(CDSessionTimeoutSettings.class.getName());

    private static final String CD_SESSION_TIMEOUT_EL = "cdSessionTimeoutSettings";
    private static final String CD_SESSION_TIMEOUT_ATTR = "sessionTimeout";
    private static final String IDLE_TIMEOUT_MAX_SECONDS_ENVIRONMENT_PROPERTY = "tbmx.client.idleTimeout.maxSeconds";
    /**
     * A property value of 0 lifts the limit, mapping to NO_TIMEOUT.
     */
    private static final int IDLE_TIMEOUT_MAX_SECONDS_UNLIMITED = 0;

    public static enum TimeoutSetting
    {
        DEFAULT_TIMEOUT(30),
        TIMEOUT_60_MINUTES(60),
        TIMEOUT_120_MINUTES(120),
        TIMEOUT_240_MINUTES(240),
        NO_TIMEOUT(-1)
        {
            @Override
            public String getDisplayName()
            {
                return Messages.getString("CDSessionTimeoutSettings.timeoutSettingNoTimeout");
            }
        };

        private final int minutes;
        public final long timeoutMillis;

        private TimeoutSetting(int minutes)
        {
            this.minutes = minutes;
            // Negative minutes are kept unscaled as a marker, so NO_TIMEOUT is -1 ms; other values
            // are widened to long before multiplying, so 30 becomes 1,800,000 ms.
            timeoutMillis = minutes < 0 ? (long)minutes : (long)minutes * 60 * 1000;
        }

        public String getDisplayName()
        {
            return MessageFormat.format(Messages.getString("CDSessionTimeoutSettings.timeoutSettingFormat"),
                    Integer.toString(this.minutes));
        }
    }

    private final XTPEnvironment environment;
    /**
     * Never null after construction; NO_TIMEOUT here means no limit is enforced.
     */
    private final TimeoutSetting maximumAllowedTimeoutSetting;

    private TimeoutSetting timeoutSetting = TimeoutSetting.DEFAULT_TIMEOUT;

    public CDSessionTimeoutSettings(XTPEnvironment environment)
    {
        this.environment = environment;

        String maxSecondsPropertyValue = environment.getProperties().getProperty(
                IDLE_TIMEOUT_MAX_SECONDS_ENVIRONMENT_PROPERTY);

        TimeoutSetting maxTimeoutSetting = null;
        if (maxSecondsPropertyValue != null)
        {
            try
            {
                int maxSeconds = Integer.parseInt(maxSecondsPropertyValue);
                if (maxSeconds != IDLE_TIMEOUT_MAX_SECONDS_UNLIMITED)
                {
                    // The loop keeps the largest constant not above the limit, stopping at the
                    // first one above it or at NO_TIMEOUT: 7200 seconds gives 7,200,000 ms,
                    // admitting 30, 60 and 120 minutes and stopping at 240, so the bound is
                    // TIMEOUT_120_MINUTES. A negative limit or one below 30 minutes, such as 600,
                    // matches nothing, logs the warning and leaves no limit.
                    long timeoutMillis = maxSeconds * 1000;
                    for (TimeoutSetting timeoutSetting : TimeoutSetting.values())
                    {
                        if (0L < timeoutSetting.timeoutMillis && timeoutSetting.timeoutMillis <= timeoutMillis)
                        {
                            // Both values are expected to be positive and sorted in ascending order.
                            maxTimeoutSetting = timeoutSetting;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Allow unlimited timeout.
                    maxTimeoutSetting = TimeoutSetting.NO_TIMEOUT;

                }

                if (maxTimeoutSetting == null)
                {
                    logger.warning("Server property " + IDLE_TIMEOUT_MAX_SECONDS_ENVIRONMENT_PROPERTY
                            + " specifies unrecognised value: "
                            + maxSeconds
                            + ", no limit applied.");
                }
            }
            catch (NumberFormatException ex)
            {
                logger.warning("Server property " + IDLE_TIMEOUT_MAX_SECONDS_ENVIRONMENT_PROPERTY
                        + " specifies unrecognised value: "
                        + maxSecondsPropertyValue
                        + ", no limit applied.");
                // Ignore malformed value.
            }
        }
        else if (XTPMain.customer_cd)
        {
            logger.warning("Server property " + IDLE_TIMEOUT_MAX_SECONDS_ENVIRONMENT_PROPERTY + " is not specified, no limit applied.");
        }
        // Unparsable, too small and absent values all end here as NO_TIMEOUT, that is unlimited.
        maximumAllowedTimeoutSetting = maxTimeoutSetting != null ? maxTimeoutSetting : TimeoutSetting.NO_TIMEOUT;
    }

    public long getTimeoutMillis()
    {
        return timeoutSetting.timeoutMillis;
    }

    public void setTimeoutSetting(TimeoutSetting timeoutSetting)
    {
        // The environment is updated before the field; a null argument throws at the dereference
        // before either changes.
        environment.setSessionTimeout(timeoutSetting.timeoutMillis);
        this.timeoutSetting = timeoutSetting;
    }

    /**
     * With a bound in place only positive values up to it pass, so NO_TIMEOUT's -1 is refused;
     * with TIMEOUT_120_MINUTES as the bound, 3,600,000 passes and 14,400,000 does not.
     */
    public boolean isTimeoutAllowed(long timeoutMillis)
    {
        if (maximumAllowedTimeoutSetting == TimeoutSetting.NO_TIMEOUT)
        {
            return true;
        }
        else
        {
            return 0L < timeoutMillis && timeoutMillis <= maximumAllowedTimeoutSetting.timeoutMillis;
        }
    }


    @Override
    public void save(UElement parentEl)
    {
        UElement cdSessionTimeoutEl = parentEl.createChildElement(CD_SESSION_TIMEOUT_EL);
        cdSessionTimeoutEl.setAttribute(CD_SESSION_TIMEOUT_ATTR, getTimeoutMillis());
    }

    @Override
    public boolean load(UElement cdSessionTimeoutEl)
    {
        if (!CD_SESSION_TIMEOUT_EL.equals(cdSessionTimeoutEl.getNodeName()))
        {
            return false;
        }

        // A missing attribute yields the 30-minute default; a value matching no constant leaves
        // the current setting and the environment unchanged.
        long timeoutValue = cdSessionTimeoutEl.getLongAttribute(
            CD_SESSION_TIMEOUT_ATTR, TimeoutSetting.DEFAULT_TIMEOUT.timeoutMillis);

        for (TimeoutSetting timeoutSetting : TimeoutSetting.values())
        {
            if (timeoutValue == timeoutSetting.timeoutMillis)
            {
                setTimeoutSetting(timeoutSetting);
                // No break; every value is checked.
            }
        }

        return true;
    }
}
