/*
 * Checks the client's Messages bundle and the toolkit's CTMessages bundle from two sides. The
 * first test reads every .java file under src/main/java, relative to the working directory, and
 * blanks comments but keeps literals. It then looks up each key passed literally to getString and
 * each other literal shaped like a key. The second test formats every key in PATTERNS with sample
 * arguments chosen by its row's spec. Both treat a text that is empty or equals the key between
 * exclamation marks as missing, and the second also fails on any '{' left in the output.
 */
package de.lorvivia.xtpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import de.lorvivia.clienttoolkit.CTMessages;

/**
 * The message bundles of the client and the client toolkit: every key the sources name resolves,
 * and every pattern key formats with the arguments its callers pass.
 */
public class MessagesBundleTest {
    private static final Pattern COMMENT_OR_LITERAL =
            Pattern.compile("(\"(?:\\\\.|[^\"\\\\\\n])*\")|('(?:\\\\.|[^'\\\\\\n])*')|//[^\\n]*|/\\*[\\s\\S]*?\\*/");
    /**
     * Matches getString on Messages or CTMessages with one literal argument and nothing else.
     * Group 1 is CT for the toolkit bundle, group 2 is the key. A key built by concatenation or
     * passed in a variable is not seen.
     */
    private static final Pattern GET_STRING = Pattern.compile("(CT)?Messages\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");
    /** Keys handed to other classes first: column definitions, enums, parameter descriptors. */
    private static final Pattern KEY_LITERAL =
            Pattern.compile("\"([A-Z]\\w*(?:\\.\\w+)*\\.[a-z][\\w%]*(?:Name|Description|Text|Title|Format))\"(?!\\s*\\+)");

    /**
     * Pattern keys with sample arguments of the types their callers pass: s String, i Integer,
     * l Long, d Double; "=" formats with ICU only, "{a,b}" is an ICU map (":t" a Date), DF a
     * DecimalFormat, SDF a SimpleDateFormat, SF String.format with two strings, "CT:" the toolkit
     * bundle.
     */
    private static final String[][] PATTERNS = {
        {"s", "APISettingsEditor.defaultAPIPortRadioButtonTextFormat", "AccountMessage.unknownPrioFormat",
            "AlertNetHandler.errorMessageFormat", "AlertNetHandler.unknownErrorMessageFormat", "BookRequestManager.errorFormat",
            "BookRequestManager.orderCreationFailedDialogTitleFormat", "CDOrderEntryPanel.percentOffsetOutOfRangeWarning",
            "CDSessionTimeoutSettings.timeoutSettingFormat", "CDSettingsSaveDialog.htmlFormat",
            "CDSettingsSaveDialog.htmlFormatRedText", "CancelButtonPanel.allButtonFormat", "CancelButtonPanel.buyButtonFormat",
            "CancelButtonPanel.sellButtonFormat", "ChartManager.priceAxisFormat", "ChartView.hourIntervalLabelFormat",
            "ChartView.minuteIntervalLabelFormat", "ChartView.secondIntervalLabelFormat",
            "ClickTradingSettings.noValidPriceStepConfiguredDialogFormat",
            "ClickTradingSettings.noValidSweepMaxSizeConfiguredDialogFormat",
            "ClickTradingSettingsEditor.cancelMultiOrderFormat", "ClickTradingSettingsEditor.cancelSingleOrderFormat",
            "ClickTradingSettingsEditor.multiFillOrderLine", "ClickTradingSettingsEditor.singleFillOrderLine",
            "EventSettingsEditor.newEventNameFormat", "EventSettingsEditor.restoreXReaderDefaultsCheckBoxFormat",
            "FXQuoteRequestView.buyLabelFormat", "FXQuoteRequestView.sellLabelFormat",
            "FilterOrderType.includeOrdersOfFollowingTypeFilterFormat", "FilterSettingsEditor.newFilterNameFormat",
            "HotkeySettingsEditor.bindingAlreadyInUseFormat", "LayoutManagementDialog.removeLayoutDialogFormat",
            "LayoutManagementDialog.resetLayoutDialogFormat", "LoansModel.timeoutFormat",
            "LoginManager.loginServerStatusFormat", "LoginManager.quoteServerStatusFormat",
            "LoginManager.tradeServerStatusFormat", "LoginNetHandler.errorMessageFormat",
            "LoginNetHandler.unknownErrorMessageFormat", "QuoteNetHandler.errorMessageFormat",
            "QuoteSheetView.alreadyInUseLabelFormat", "QuoteSheetView.copyExcelDDELinkFormat",
            "QuoteSheetView.copyExcelRTDLinkFormat", "QuoteSheetView.copyOODDELinkFormat",
            "QuoteSheetView.copyToClipboardFormat", "QuoteSheetView.estimatedPriceFormat",
            "QuoteSheetView.totalPnLToolTipFormat", "SearchView.searchForThisMenuFormat",
            "SettingsRestoreWin.renameDialogFormat", "SettingsRestoreWin.settingsDeleteDialogFormat",
            "StyleSettingsEditor.newStyleNameFormat", "ThingPicker.saveConfirmMessage", "ThingPicker.saveConfirmTitle",
            "ThingPicker.saveNewConfirmMessage", "TradeNetHandler.errorMessageFormat",
            "TradeNetHandler.orderRejectedDialogFormat", "TradeNetHandler.unknownReasonMessageFormat",
            "UniqueNameUtil.alreadyExistsMessageFormat", "UniqueNameUtil.findUniqueNameDialogFormat",
            "UniqueNameUtil.nameUniquifierOverwriteDialogFormat", "ViewDescriptionHotkeyDefinition.actionFormat",
            "ViewDescriptionHotkeyDefinition.descriptionFormat", "WindowTitleIconProgressIndicator.errorDialogTitleFormat",
            "XTPDesktop.confirmDeleteWorksheetDialogFormat", "XTPMain.withCostsBoldFormat", "XTPMain.withCostsFormat",
            "XTPRangePicker.notInMaxDistanceStatusLabelText", "XTPUtilities.backHistoryRangeFormat",
            "XTPView.copyToClipboardMenuFormat", "OrderCheck.accountFormat", "OrderCheck.confirmOrderFormat",
            "OrderCheck.instrumentNameFormat", "OrderCheck.mspidFormat", "OrderCheck.percentStopPriceFormat",
            "OrderCheck.stopOrderFormat", "OrderCheck.discretionaryOrderFormat", "OrderCheck.dynabeatOrderFormat",
            "OrderCheck.trailingStopOrderFormat", "OrderCheck.orderRestrictionsPhaseOnlyFormat",
            "OrderCheck.orderRestrictionsWithoutPhaseFormat", "OrderFunction.beatCheckDialogFormat",
            "OrderFunction.deactivateCheckDialogFormat", "OrderFunction.joinCheckDialogText",
            "OrderFunction.matchCheckDialogText", "OrderFunction.shortParamStringFormat",
            "OrderFunctionHotkeyDefinition.hotkeyFormat", "OrderFunctionHotkeyDefinition.menuForHotkeyFormat",
            "OrderMenu.orderMenuFormat", "OrderMenu.priceFormat", "OrderMenu.priceMenuFormat", "OrderMenu.stopPriceMenuFormat",
            "PositionPanel.totalNameLabelFormat", "PositionPanel.withinRangeNameLabelFormat", "Order.limitPrice2PercentFormat",
            "Order.orderExecAvgPriceFormat", "Order.orderExecContrahentFormat", "Order.orderExecFeesFormat",
            "Order.orderExecPriceFormat", "Order.orderInfoChuserFormat", "Order.orderInfoChuserHtmlFormat",
            "Order.orderInfoExternalIDFormat", "Order.orderInfoExternalIDHtmlFormat", "Order.orderInfoLongCommentFormat",
            "Order.orderInfoLongStateNameFormat", "Order.orderInfoLongStateTextFormat", "Order.orderInfoLongestStateNameFormat",
            "Order.orderInfoNextOrderFormat", "Order.orderInfoOCOOrderFormat", "Order.orderInfoPreviousOrderFormat",
            "Order.orderInfoShortStateNameFormat", "Order.orderInfoStateNameFormat", "Order.orderInfoValidityFormat",
            "Order.quoteSizeCurrencyFormat", "Order.stateChangedExpiryFormat", "Order.stateChangedLimitFormat",
            "Order.stateCreatedExpiryFormat", "Order.stateCreatedLimitFormat", "Order.stateFlagFXQuoteRequestSettleFormat",
            "Order.stateFlagLoanMinFeeFormat", "Order.stateFlagLoanPriceFormat", "Order.stateFlagLoanRateFormat",
            "Order.stateFlagLoanSizeFormat", "Order.stateFlagLoanStartFormat", "Order.stateFlagQuoteRequestFromFormat",
            "Order.stateFlagReturnEndFormat", "Order.stateFlagReturnLoanFormat", "Order.stateFlagReturnSizeFormat",
            "Order.stateSizeCurrencyFormat", "Order.stateTransitionalExpiryFormat", "Order.stateTransitionalLimitFormat",
            "Order.stateVisibleSizeFormat", "Order.stateChangedToGFDText", "Order.stateCreatedGFDText",
            "Order.stateTransitionalToGFDText", "AlertNetHandler.latencyInfoPrefix", "QuoteNetHandler.latencyInfoPrefix",
            "TradeNetHandler.latencyInfoPrefix"},
        {"ss", "BookRequestManager.orderCreationFailedDialogFormat", "CDHotkeySettingsEditor.warningLabelFormat",
            "CDOrderCostsPanel.detailedTotalCostsBankContributionFormat", "CDOrderCostsPanel.transactionDataBuyRateFormat",
            "CDOrderCostsPanel.transactionDataSellRateFormat", "CDOrderCostsPanel.transactionDataTotalTradeValueFormat",
            "CDOrderEntryPanel.cashAccountLabelFormat", "CDOrderEntryPanel.fieldWithCurrencyLabelFormat",
            "CDPositionsSummaryPanel.valueCurrencyFormat", "ChartView.instrumentExchangeLabelFormat",
            "ClickTradingSettings.noValidSizeConfiguredDialogFormat", "ClickTradingSettingsEditor.createOrderFormat",
            "EventSettingsEditor.restoreDefaultsCheckBoxFormat", "FilterOrderID.orderIDRangeFormat",
            "IndicatorToolTipGenerator.dateValueFormat", "LoginWin.pleaseLogInStatusFormat", "LoginWin.toolTipFormat",
            "OHLCItemLabelGenerator.elementFormat", "OHLCItemLabelGenerator.headerFormat",
            "OpenPositionDataset.seriesNameFormat", "Order.generalOrderStateFormat", "Order.orderExecTotalSizeFormat",
            "Order.stateFlagIfDoneProfitFormat", "Order.stateFlagIfDoneStopFormat", "Order.stateFlagOtherFormat",
            "Order.stateFlagStrategyFormat", "Order.stateFlagStrategyStartEndFormat", "OrderCheck.ifDoneProfitOrderFormat",
            "OrderCheck.ifDoneStopOrderFormat", "OrderCheck.orderRestrictionsWithPhaseFormat", "OrderCheck.sysCurrencyFormat",
            "OrderCheck.unsupportedRestrictionDialogFormat", "OrderFunction.couldNotSendOrderMessageFormat",
            "OrderFunction.noSizeInGroupDialogFormat", "OrderMenu.sizeAndPriceFormat", "OrderMenu.sizeFormat",
            "OrderMenu.stopPriceFormat", "OrderText.partiallyExecutedOrderSizeFormat", "OrderText.priceWithCurrencyFormat",
            "OrderText.trailingStopAbsOffsetFormat", "OrderText.trailingStopPercentOffsetFormat",
            "OrderText.typeWithGroupFormat", "QuoteSheetView.instrumentNoteDialogFormat", "QuoteSheetView.newsToolTipFormat",
            "ThingPicker.deleteConfirmMessage", "ThingPicker.deleteConfirmTitle", "XTPUtilities.absoluteHistoryRangeFormat"},
        {"sss", "CDOrderCostsPanel.costsExplanationSellFormat", "ClickTradingSettings.htmlDescriptionFormat",
            "ClickTradingSettingsEditor.fillOrderLineFormat", "FXQuoteRequestView.buyVsLabelFormat",
            "FXQuoteRequestView.sellVsLabelFormat", "OpenOrdersDataset.seriesNameFormat", "Order.orderExecCurrencySpotFormat",
            "OrderFunction.longParamStringFormat"},
        {"ssss", "CDOrderCostsPanel.transactionDataOrderTypeAndVolumeNotPercentageBasedFormat",
            "CDOrderCostsPanel.transactionDataOrderTypeAndVolumePercentageBasedFormat", "ChartView.ohlcLabelFormat"},
        {"dsss", "CDOrderCostsPanel.costsExplanationBuyFormat"},
        {"i", "CDOrderEntryPanel.absOffsetTooManyDecimalPlacesWarning", "CDOrderEntryPanel.limitTooManyDecimalPlacesWarning",
            "CDOrderEntryPanel.percentOffsetTooManyDecimalPlacesWarning", "CDOrderEntryPanel.stopTooManyDecimalPlacesWarning",
            "CDSettingsSaveDialog.disconnectedMessageFormat", "LoginWin.cdLoginFailureMessageFormat",
            "BookRequestManager.unknownErrorFormat", "EventDialog.nextButtonFormat",
            "ClickTradingSettings.invalidSizeDialogFormat", "OrderBookView.orderCountFormat",
            "OrderBookView.selectedOrderCountFormat", "OrderExpiryTypeCombo.gtcFormat", "OrderFunction.accountListShortSummary",
            "OrderFunction.buyOrdersCountFormat", "OrderFunction.sellOrdersCountFormat", "Order.orderInfoShortStatesFormat",
            "Order.stateFlagQuoteRequestTimeoutFormat", "Order.stateFlagReturnTimeoutFormat",
            "SettingsRestoreWin.multiSettingsDeleteDialogFormat", "StandardEventActionsEditor.staleEventColourToolTipText",
            "XTPView.floodViewOpeningProtectionDialogFormat"},
        {"d", "OrderFunction.invalidPriceDialogFormat", "OrderFunction.invalidAbsolutePriceDialogFormat"},
        {"ii", "OrderBookView.activeInactiveOrdersFormat", "OrderBookView.activeOrdersFormat",
            "OrderBookView.inactiveOrdersFormat", "OrderFunction.openFormat", "OrderFunction.openSizeFormat"},
        {"is", "OrderFunction.executedFormat", "OrderFunction.execBuySellFormat", "OrderFunction.accountsFormat",
            "XTPDesktop.titleFormat"},
        {"sis", "XTPUtilities.relativeHistoryRangeFormat"},
        {"sisssss", "AlertNetHandler.latencyInfoConnectionFormat", "LoginNetHandler.latencyInfoFormat",
            "TradeNetHandler.latencyInfoConnectionFormat"},
        {"sisssssddll", "TradeNetHandler.latencyInfoStatsFormat"},
        {"siss", "QuoteNetHandler.latencyInfoConnectionFormat"},
        {"sissddll", "QuoteNetHandler.latencyInfoStatsFormat"},
        {"=i", "XTPUtilities.dayFormat", "XTPUtilities.hourFormat", "XTPUtilities.minuteFormat", "XTPUtilities.monthFormat",
            "XTPUtilities.secondFormat", "XTPUtilities.tickFormat", "XTPUtilities.weekFormat", "XTPUtilities.yearFormat"},
        {"{appLongName,appVersion,javaVersion}", "AboutWin.aboutFormat"},
        {"{type1,size1,code1,type2,size2,code2}", "Order.orderExecFXQRFormat"},
        {"{date,execType,fxQRExecText,size,price,contrahent,execTotalSize,currencySpot,fees}", "Order.orderExecFormat",
            "Order.orderExecHtmlFormat"},
        {"{date,state,stateSrc,stateText,comment,serverText,chuser}", "Order.orderInfoStateFormat",
            "Order.orderInfoStateHtmlFormat"},
        {"{orderID,externalID,type,size,symbol,price,account}", "Order.orderInfoSummaryFormat",
            "Order.orderInfoSummaryHtmlFormat"},
        {"{exchange,id,price,size,symbol,type}", "Order.orderSummaryFormat"},
        {"{sign,size,currency,visibleSize}", "Order.stateCreatedSizeFormat"},
        {"{sign,size}", "Order.stateChangedSizeFormat", "Order.stateTransitionalSizeFormat"},
        {"{stopMode,limitPrice2}", "Order.stateChangedLimitPrice2Format", "Order.stateCreatedLimitPrice2Format",
            "Order.stateTransitionalLimitPrice2Format"},
        {"{stopMode}", "Order.stateChangedRemovedLimitPrice2Format", "Order.stateTransitionalRemoveLimitPrice2Format"},
        {"{activation}", "Order.stateCreatedFXQuoteRequestFormat", "Order.stateCreatedLoanRequestFormat",
            "Order.stateCreatedLoanReturnFormat", "Order.stateCreatedQuoteRequestFormat"},
        {"{activation,type,iceberg}", "Order.stateCreatedTypeDiscretionaryFormat", "Order.stateCreatedTypeDynabeatFormat",
            "Order.stateCreatedTypeFormat", "Order.stateCreatedTypeStopFormat", "Order.stateCreatedTypeTrailingStopFormat"},
        {"{bidAllIn,bidSize,bidCurrency,askAllIn,askSize,askCurrency}", "Order.stateFlagFXQuoteRequestFormat"},
        {"{bidSpot,askSpot}", "Order.stateFlagFXQuoteRequestSpotFormat"},
        {"{bidPrice,bidSize,askPrice,askSize}", "Order.stateFlagQuoteRequestFormat"},
        {"{type,size,limit,flag}", "Order.stateFlagIfDoneProfitPartFormat", "Order.stateFlagIfDoneStopPartFormat"},
        {"{orderCount,activeInactive}", "OrderBookView.orderStateInfoFormat"},
        {"{type,size,symbol,mspid,isin,name,price,exchange,account}", "OrderCheck.basicOrderDataFormat"},
        {"{percent,currency,fairPrice}", "OrderCheck.marketOrderPriceVsFairWarningFormat",
            "OrderCheck.orderPriceVsFairWarningFormat"},
        {"{percent,currency,refPrice}", "OrderCheck.marketOrderPriceVsLastWarningFormat",
            "OrderCheck.orderPriceVsLastWarningFormat"},
        {"{currency,price,endStr}", "OrderCheck.marketOrderPriceWarningFormat"},
        {"{currency,volume,sysCurrency}", "OrderCheck.marketOrderVolumeWarningFormat",
            "OrderCheck.maximumOrderVolumeWarningFormat", "OrderCheck.minimumOrderVolumeWarningFormat"},
        {"{currency,predictedVolume,sysCurrency}", "OrderCheck.predictedOrderVolumeWarningFormat"},
        {"{localMonth,localMonth3Upper,date:t}", "OrderText.expiry.endOfMonthFormat", "OrderText.expiry.endOfMonthYearFormat"},
        {"DF", "CDPositionsSummaryPanel.explicitSignDecimalFormat", "CDTitleComponent.reconciliationAmountDecimalFormat"},
        {"SDF", "DesktopToolbarClock.simpleDateFormat"},
        {"SF", "CDTitleComponent.overflowLabelTooltipFormat"},
        {"CT:ss", "DateTimePicker.monthPickerLabelFormat", "SwingFontEditor.fontStyleListFormat"},
        {"CT:s", "NetHandler.loginErrorFormat", "NetHandler.unknownLoginErrorFormat", "ProxySocket.httpConectionTypeFormat",
            "ProxySocket.httpsConectionTypeFormat"},
        {"CT:si", "NetStatus.connectingToStatusFormat"},
        {"CT:sss", "SwingFontEditor.fontLabelFormat"}
    };

    /**
     * Needs src/main/java relative to the working directory, so it has to run from the module
     * root.
     */
    @Test
    public void literalKeysResolve() throws IOException {
        // Misses are collected so that one failure lists all of them.
        final List<String> missing = new ArrayList<>();
        final List<Path> sources;
        // Files.walk holds open directory handles, so try-with-resources closes the stream before
        // the files are read.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path file : sources) {
            // Separators are unified so Windows paths match too. A file under a clienttoolkit
            // directory checks its key-shaped literals against the toolkit bundle.
            final boolean toolkit = file.toString().replace('\\', '/').contains("/clienttoolkit/");
            // Each comment becomes one space, so keys named in comments are not checked and the
            // tokens on either side do not run together. Literals are copied back unchanged, with
            // quoteReplacement keeping any $ or backslash in them literal.
            final String code = COMMENT_OR_LITERAL.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .replaceAll(m -> Matcher.quoteReplacement(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : " "));
            final Matcher call = GET_STRING.matcher(code);
            // Each call is checked, so a key missing in two calls is reported twice.
            while (call.find()) {
                // For a getString call, the CT prefix picks the bundle, not the file's directory.
                check(call.group(1) != null, call.group(2), file, missing);
            }
            // Calls to getString with a literal key are blanked first, so their keys are not
            // checked again against the bundle chosen by directory. KEY_LITERAL takes quoted text
            // that starts with a capital, has at least one dot, whose last part starts lower case
            // and ends in Name, Description, Text, Title or Format, and that is not followed by +.
            // So "Order.stateCreatedGFDText" alone is checked, but "Order.stateCreatedGFDText" +
            // suffix is not.
            final Matcher literal = KEY_LITERAL.matcher(code.replaceAll("getString\\s*\\(\\s*\"[^\"]*\"", " "));
            while (literal.find()) {
                check(toolkit, literal.group(1), file, missing);
            }
        }
        // Comparing against an empty list makes the failure message print every miss with its
        // file.
        assertEquals("keys without text", new ArrayList<String>(), missing);
    }

    /**
     * Reads no files; each key listed in PATTERNS is looked up through Messages or CTMessages.
     */
    @Test
    public void patternKeysFormat() {
        // Each PATTERNS row holds a spec first and its keys after it. A spec of the letters s, i,
        // l and d gives one positional argument per letter through args. Braces give named
        // arguments, and DF, SDF and SF pick the matching Java formatter.
        for (String[] row : PATTERNS) {
            // The CT: prefix switches to CTMessages and is cut off before the spec is read, so
            // "CT:si" formats with a String and an Integer.
            final boolean toolkit = row[0].startsWith("CT:");
            final String spec = toolkit ? row[0].substring(3) : row[0];
            for (int i = 1; i < row.length; i++) {
                final String pattern = toolkit ? CTMessages.getString(row[i]) : Messages.getString(row[i]);
                final String result;
                if (spec.equals("DF")) {
                    // The DecimalFormat constructor throws IllegalArgumentException on a malformed
                    // pattern; -1234.5 gives the sign, grouping and fraction parts of the pattern
                    // something to format.
                    result = new DecimalFormat(pattern).format(-1234.5);
                } else if (spec.equals("SDF")) {
                    // A pattern letter that SimpleDateFormat does not know makes the constructor
                    // throw.
                    result = new SimpleDateFormat(pattern).format(new Date());
                } else if (spec.equals("SF")) {
                    // A pattern that asks for more than two arguments makes String.format throw.
                    result = String.format(pattern, "a", "b");
                } else if (spec.startsWith("{")) {
                    final Map<String, Object> args = new HashMap<>();
                    // Braces are stripped and names split at commas. A name ending in :t maps,
                    // without the suffix, to a Date, and every other name maps to "x". So
                    // {localMonth,localMonth3Upper,date:t} gives "x" for localMonth and
                    // localMonth3Upper and a Date for date.
                    for (String name : spec.substring(1, spec.length() - 1).split(",")) {
                        args.put(name.replace(":t", ""), name.endsWith(":t") ? new Date() : "x");
                    }
                    // ICU's MessageFormat takes a map of named arguments, which
                    // java.text.MessageFormat cannot, so named rows are checked with ICU alone.
                    result = com.ibm.icu.text.MessageFormat.format(pattern, args);
                } else if (spec.startsWith("=")) {
                    // Rows marked with = skip the java.text comparison below and are formatted by
                    // ICU only.
                    result = com.ibm.icu.text.MessageFormat.format(pattern, args(spec.substring(1)));
                } else {
                    result = com.ibm.icu.text.MessageFormat.format(pattern, args(spec));
                    // Positional patterns must give the same text under ICU and java.text, with
                    // the key naming the failing row. With spec ss, a pattern "{0} of {1}" must
                    // yield "x of x" in both.
                    assertEquals(row[i], result, java.text.MessageFormat.format(pattern, args(spec)));
                }
                // A placeholder with no matching argument is left in the output as {n}, which the
                // '{' test catches, so a spec with too few letters fails here. Output that
                // legitimately contains '{' would fail too. Getting !key! back as the pattern
                // means the key has no text.
                assertFalse(row[i] + " leaves a placeholder: " + result, result.isEmpty() || result.contains("{")
                        || pattern.equals('!' + row[i] + '!'));
            }
        }
    }

    /**
     * Records "File.java: key" when the text is empty or equals !key!; both count as missing.
     */
    private static void check(boolean toolkit, String key, Path file, List<String> missing) {
        final String text = toolkit ? CTMessages.getString(key) : Messages.getString(key);
        if (text.isEmpty() || text.equals('!' + key + '!')) {
            missing.add(file.getFileName() + ": " + key);
        }
    }

    /**
     * Builds one argument per spec letter: i gives Integer 3, l gives Long 42, d gives Double 1.5
     * and any other letter gives "x", so "sis" gives x, 3, x. Exactly as many arguments as letters
     * are passed, so a pattern that refers to one more index is left with a '{'.
     */
    private static Object[] args(String spec) {
        final Object[] args = new Object[spec.length()];
        for (int i = 0; i < args.length; i++) {
            switch (spec.charAt(i)) {
            case 'i': args[i] = Integer.valueOf(3); break;
            case 'l': args[i] = Long.valueOf(42L); break;
            case 'd': args[i] = Double.valueOf(1.5); break;
            default: args[i] = "x"; break;
            }
        }
        return args;
    }
}
