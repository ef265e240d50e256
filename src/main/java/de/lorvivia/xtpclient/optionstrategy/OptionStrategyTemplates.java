/*
 * Builds a fixed catalogue of option strategy templates when an instance is constructed, and lets
 * callers look one up by id. Each constructor block creates its LegTemplate objects once. It then
 * wraps those same objects into trees of expiry, strike or combined groups through the private
 * factory helpers. Finally it passes both arrays, with a code, a display name and a tick count, to
 * strat(), which appends an OptionStrategyTemplate to strats. Untyped helper overloads return
 * Same*Grouped interfaces and can nest inside other groups; overloads taking a GroupType return a
 * plain Group, which these helpers accept only at the top level through groups(...).
 */
package de.lorvivia.xtpclient.optionstrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the duplicated-code inspection that the many near-identical strategy blocks below would
 * otherwise trigger; the annotation has source retention and no effect at run time.
 */
@SuppressWarnings("DuplicatedCode")
public class OptionStrategyTemplates {

    /**
     * Shared instance created during class initialisation, so the whole catalogue is built once on
     * first use of the class. The constructor stays public, and every further instance builds and
     * owns its own separate list.
     */
    public static final OptionStrategyTemplates INSTANCE = new OptionStrategyTemplates();

    /**
     * Shorthand for a leg with size factor 1, used for every leg that is not given an explicit
     * factor.
     */
    private static LegTemplate leg(OrderType orderType, OptionType optionType) {
        return leg(orderType, optionType, 1);
    }

    /**
     * The blocks below call this once per leg and then reuse that same object from the legs array
     * inside the groups, so a group leaf and the matching legs entry are the identical instance.
     * For RBUL the factor 2 makes the bought call leg twice the size of the sold one.
     */
    private static LegTemplate leg(OrderType orderType, OptionType optionType, int sizeFactor) {
        return new LegTemplate(orderType, optionType, sizeFactor);
    }

    /**
     * Returns the varargs array itself, a readable way to build a LegTemplate[]; positions 0, 1, 2
     * and 3 of the result are the indices that the group definitions refer to.
     */
    private static LegTemplate[] legs(LegTemplate... legs) {
        return legs;
    }

    /**
     * Untyped expiry group, built as SameExpiryGroup. Its result type is SameExpiryGrouped, so it
     * can itself be a member of another expiry group, as the two pairs nested in STDT's ASCENDING
     * expiry group show.
     */
    private static SameExpiryGrouped expiryGroup(SameExpiryGrouped... legs) {
        return new SameExpiryGroup(legs);
    }

    /**
     * Expiry group carrying a GroupType, built as ExpiryGroup. It returns plain Group, which is
     * not SameExpiryGrouped, so among these helpers it can only be passed to groups(...) and never
     * nested inside another group.
     */
    private static Group expiryGroup(GroupType expiryGroupType, SameExpiryGrouped... legs) {
        return new ExpiryGroup(expiryGroupType, legs);
    }

    /**
     * Untyped strike group, built as SameStrikeGroup; because it returns SameStrikeGrouped it can
     * sit inside a typed strike group, as the call/put pairs do in STD-C and BOX.
     */
    private static SameStrikeGrouped strikeGroup(SameStrikeGrouped... legs) {
        return new SameStrikeGroup(legs);
    }

    /**
     * Strike group with a GroupType, built as StrikeGroup; like the typed expiry helper it yields
     * only a Group, so it is used at the top level.
     */
    private static Group strikeGroup(GroupType strikeGroupType, SameStrikeGrouped... legs) {
        return new StrikeGroup(strikeGroupType, legs);
    }

    /**
     * Untyped group over both expiry and strike, built as SameBothGroup. SameBothGrouped extends
     * both Same*Grouped interfaces, so the result fits in expiry, strike and combined groups; JR
     * relies on this by placing two of them in a typed expiry group.
     */
    private static SameBothGrouped bothGroup(SameBothGrouped... legs) {
        return new SameBothGroup(legs);
    }

    /**
     * Group with separate GroupTypes for expiry and strike, built as BothGroup; DIASTD uses it as
     * its only group, so one node carries both types.
     */
    private static Group bothGroup(GroupType expiryGroupType, GroupType strikeGroupType, SameBothGrouped... legs) {
        return new BothGroup(expiryGroupType, strikeGroupType, legs);
    }

    /**
     * Returns the varargs array as the top-level Group[] of a template; each element is one
     * independent group tree over the legs.
     */
    private static Group[] groups(Group... groups) {
        return groups;
    }

    /**
     * Templates in registration order. The field initializer runs before the constructor body, so
     * the list exists by the time the blocks below call strat().
     */
    public final List<OptionStrategyTemplate> strats = new ArrayList<>();

    /**
     * Registers every built-in strategy, one scoped block each, so the local names legs and groups
     * can be reused in every block. Registration order decides which template find() returns if
     * two share an id.
     */
    public OptionStrategyTemplates() {
        // straddle (STD)
        {
            // Index 0 is the bought call and index 1 the bought put; the groups below refer to
            // these positions.
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Both legs sit in one untyped expiry group and one untyped strike group; neither
            // carries a GroupType.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            // The tick count is passed through unchanged; in this catalogue it takes the values 2,
            // 1, 0 and -1.
            strat("STD", "Straddle", 2, legs, groups );
        }
        // straddle calendar spread (STDT)
        {
            // Sold call and put come first at indices 0 and 1, and the bought call and put follow
            // at 2 and 3. This matches the order of the two pairs inside the expiry group below.
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // An ASCENDING expiry group has two untyped pairs as members, the sells (0, 1) and
            // then the buys (2, 3), while a single untyped strike group spans all four legs.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            expiryGroup(
                                    legs[0],
                                    legs[1]
                            ),
                            expiryGroup(
                                    legs[2],
                                    legs[3]
                            )
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1],
                            legs[2],
                            legs[3]
                    )
            );
            strat("STDT", "Straddle Calendar Spread", -1, legs, groups );
        }
        // Diagonal Straddle Calendar Spread (DIASTD)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Unlike STDT there are no separate expiry and strike groups. One bothGroup with
            // expiry type ASCENDING and strike type DIFFERENT has two members, the sold pair and
            // the bought pair, each an untyped bothGroup.
            final Group[] groups = groups(
                    bothGroup(
                            GroupType.ASCENDING,
                            GroupType.DIFFERENT,
                            bothGroup(
                                    legs[0],
                                    legs[1]
                            ),
                            bothGroup(
                                    legs[2],
                                    legs[3]
                            )
                    )
            );
            strat("DIASTD", "Diagonal Straddle Calendar Spread", -1, legs, groups );
        }
        // straddle versus short call (STD-C)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.CALL)
            );
            // All three legs share one untyped expiry group. The strike group is typed DIFFERENT
            // over two members: the call/put pair as a nested untyped strike group, and the short
            // call as a bare leaf.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.DIFFERENT,
                            strikeGroup(
                                    legs[0],
                                    legs[1]
                            ),
                            legs[2]
                    )
            );
            strat("STD-C", "Straddle versus Short Call", -1, legs, groups );
        }
        // straddle versus short put (STD-P)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT)
            );
            // Same shape as STD-C, with the short put at index 2 as the bare leaf of the DIFFERENT
            // strike group.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.DIFFERENT,
                            strikeGroup(
                                    legs[0],
                                    legs[1]
                            ),
                            legs[2]
                    )
            );
            strat("STD-P", "Straddle versus Short Put", -1, legs, groups );
        }
        // strangle (STG)
        {
            // The put is listed before the call, which fixes their order inside the ASCENDING
            // strike group below.
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.CALL)
            );
            // Same layout as STD, except that the strike group carries ASCENDING instead of being
            // untyped.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("STG", "Strangle", 2, legs, groups );
        }
        // call spread (BUL)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL)
            );
            // Bought call first and sold call second under ASCENDING; BER below uses the same
            // shape with puts and DESCENDING.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BUL", "Call Spread", 0, legs, groups );
        }
        // call spread versus short put (BUL-P)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.PUT)
            );
            // The short put at index 2 joins the expiry group but is left out of the strike group,
            // which covers only the two call legs.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BUL-P", "Call Spread versus Short Put", -1, legs, groups );
        }
        // put spread (BER)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT)
            );
            // Bought put first and sold put second, under a DESCENDING strike group.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.DESCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BER", "Put Spread", 0, legs, groups );
        }
        // put spread versus short call (BER-C)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.CALL)
            );
            // Mirror of BUL-P: the short call at index 2 is in the expiry group only, and the
            // DESCENDING strike group covers the two puts.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.DESCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BER-C", "Put Spread versus Short Call", -1, legs, groups );
        }
        // call calendar spread (BLT)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.CALL)
            );
            // Here the expiry group carries the GroupType, ASCENDING with the sold call listed
            // first, while the strike group is untyped.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("BLT", "Call Calendar Spread", -1, legs, groups );
        }
        // put calendar spread (BRT)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Same group layout as BLT, over the two put legs.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("BRT", "Put Calendar Spread", -1, legs, groups );
        }
        // call diagonal calendar spread (CDIA)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.CALL)
            );
            // Same as BLT, except that the strike group is typed DIFFERENT rather than untyped.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.DIFFERENT,
                            legs[0],
                            legs[1]
                    )
            );
            strat("CDIA", "Call Diagonal Calendar Spread", -1, legs, groups );
        }
        // put diagonal calendar spread (PDIA)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Put counterpart of CDIA with the same group types.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.DIFFERENT,
                            legs[0],
                            legs[1]
                    )
            );
            strat("PDIA", "Put Diagonal Calendar Spread", -1, legs, groups );
        }
        // 2x1 ratio call spread (RBUL)
        {
            // Size factors 1 and 2: one call sold against two bought.
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.CALL, 2)
            );
            // The sold leg is listed first, so under ASCENDING it comes before the doubled bought
            // leg.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("RBUL", "2x1 Ratio Call Spread", -1, legs, groups );
        }
        // 2x1 ratio put spread (RBER)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT, 2)
            );
            // Put version of RBUL: factors 1 and 2, with DESCENDING instead of ASCENDING on the
            // strike group.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.DESCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("RBER", "2x1 Ratio Put Spread", -1, legs, groups );
        }
        // call butterfly (CBUT)
        {
            // Factors 1, 2 and 1: the middle leg is sold at twice the size of each outer bought
            // leg.
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL, 2),
                    leg(OrderType.BUY, OptionType.CALL)
            );
            // ASCENDING_EQUALLY spans the three legs in index order; the expiry group is untyped.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING_EQUALLY,
                            legs[0],
                            legs[1],
                            legs[2]
                    )
            );
            strat("CBUT", "Call Butterfly", 0, legs, groups );
        }
        // put butterfly (PBUT)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT, 2),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Identical group tree to CBUT, over the three put legs.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING_EQUALLY,
                            legs[0],
                            legs[1],
                            legs[2]
                    )
            );
            strat("PBUT", "Put Butterfly", 0, legs, groups );
        }
        // iron butterfly (IBUT)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL)
            );
            // The ASCENDING_EQUALLY strike group has three members, not four: leg 0, an untyped
            // strike pair of legs 1 and 2, and leg 3. Its middle member is therefore a nested
            // group rather than a leaf.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2],
                            legs[3]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING_EQUALLY,
                            legs[0],
                            strikeGroup(
                                    legs[1],
                                    legs[2]
                            ),
                            legs[3]
                    )
            );
            strat("IBUT", "Iron Butterfly", 0, legs, groups );
        }
        // call ladder (CLAD)
        {
            // One bought call followed by two sold calls, each of size 1, rather than a single leg
            // of factor 2 as in CBUT.
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL)
            );
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING_EQUALLY,
                            legs[0],
                            legs[1],
                            legs[2]
                    )                );
            strat("CLAD", "Call Ladder", -1, legs, groups );
        }
        // put ladder (PLAD)
        {
            // The reverse pattern of CLAD: the two sold puts come first and the bought put last,
            // and this is the order the ASCENDING_EQUALLY strike group sees.
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING_EQUALLY,
                            legs[0],
                            legs[1],
                            legs[2]
                    )
            );
            strat("PLAD", "Put Ladder", -1, legs, groups );
        }
        // conversion / reversal (CNV)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.PUT)
            );
            // Untyped expiry and strike groups, as in STD, but over a bought call and a sold put.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("CNV", "Conversion/Reversal", -1, legs, groups );
        }
        // combo (COMBO)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Sold call first and bought put second, under a DESCENDING strike group.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.DESCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("COMBO", "Combo", -1, legs, groups );
        }
        // guts (GUTS)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Same sides and group types as STG, but with the call listed first, so ASCENDING
            // applies to call then put.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("GUTS", "Guts", 2, legs, groups );
        }
        // box (BOX)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.CALL)
            );
            // The ASCENDING strike group has two untyped strike pairs as members, legs 0 and 1
            // then legs 2 and 3, while one untyped expiry group covers all four legs.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2],
                            legs[3]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            strikeGroup(
                                    legs[0],
                                    legs[1]
                            ),
                            strikeGroup(
                                    legs[2],
                                    legs[3]
                            )
                    )
            );
            strat("BOX", "Box", 0, legs, groups );
        }
        // jelly roll (JR)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.PUT)
            );
            // The only group is an ASCENDING expiry group over two untyped bothGroups, the (0, 1)
            // pair and the (2, 3) pair; no separate strike group exists.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            bothGroup(
                                    legs[0],
                                    legs[1]
                            ),
                            bothGroup(
                                    legs[2],
                                    legs[3]
                            )
                    )
            );
            strat("JR", "Jelly Roll", -1, legs, groups );
        }
        // call condor (CCOND)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.CALL)
            );
            // ASCENDING_EQUALLY over four single legs in index order, without the nested pair that
            // IBUT uses.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2],
                            legs[3]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING_EQUALLY,
                            legs[0],
                            legs[1],
                            legs[2],
                            legs[3]
                    )
            );
            strat("CCOND", "Call Condor", 0, legs, groups );
        }
        // put condor (PCOND)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT)
            );
            // Same tree as CCOND, over the four put legs.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2],
                            legs[3]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING_EQUALLY,
                            legs[0],
                            legs[1],
                            legs[2],
                            legs[3]
                    )
            );
            strat("PCOND", "Put Condor", 0, legs, groups );
        }

        // ---- strategies with an underlying leg ----

        // call volatility trade (CALL-U)
        {
            // In this and every following block, the UNDERLYING leg is never placed into any
            // group.
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.UNDERLYING)
            );
            // The groups argument is null rather than an empty array, so anything iterating the
            // groups of this template, or of PUT+U below, meets null.
            strat("CALL-U", "Call Volatility Trade", 1, legs, null );
        }
        // put volatility trade (PUT+U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.UNDERLYING)
            );
            strat("PUT+U", "Put Volatility Trade", 1, legs, null );
        }
        // straddle versus long underlying (STD+U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.UNDERLYING)
            );
            // Only the call and put are grouped, exactly as in STD; the underlying leg at index 2
            // appears in no group.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("STD+U", "Straddle versus Long Underlying", 2, legs, groups );
        }
        // straddle versus short underlying (STD-U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.UNDERLYING)
            );
            // Same groups as STD+U; only the side of the underlying leg differs.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("STD-U", "Straddle versus Short Underlying", 2, legs, groups );
        }
        // strangle versus long underlying (STG+U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.UNDERLYING)
            );
            // STG's group layout, applied to the two option legs only.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("STG+U", "Strangle versus Long Underlying", 2, legs, groups );
        }
        // strangle versus short underlying (STG-U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.UNDERLYING)
            );
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("STG-U", "Strangle versus Short Underlying", 2, legs, groups );
        }
        // call spread versus short underlying (BUL-U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.UNDERLYING)
            );
            // Only the two calls are grouped, with the same layout as BUL.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BUL-U", "Call Spread versus Short Underlying", 0, legs, groups );
        }
        // put spread versus long underlying (BER+U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.UNDERLYING)
            );
            // BER's group layout over the two put legs.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.DESCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BER+U", "Put Spread versus Long Underlying", 0, legs, groups );
        }
        // call spread versus short put / short underlying (BUL-P-U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.UNDERLYING)
            );
            // Only the two call legs, indices 0 and 1, appear in the groups.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BUL-P-U", "Call Spread versus Short Put/Short Underlying", -1, legs, groups );
        }
        // put spread versus short call/long underlying (BER-C+U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.UNDERLYING)
            );
            // The short call at index 2 is in the expiry group but not the strike group, as in
            // BER-C; the underlying at index 3 is in neither.
            final Group[] groups = groups(
                    expiryGroup(
                            legs[0],
                            legs[1],
                            legs[2]
                    ),
                    strikeGroup(
                            GroupType.DESCENDING,
                            legs[0],
                            legs[1]
                    )
            );
            strat("BER-C+U", "Put Spread versus Short Call/Long Underlying", -1, legs, groups );
        }
        // call calendar spread versus long underlying (BLT+U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.UNDERLYING)
            );
            // BLT's group layout over the two call legs.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("BLT+U", "Call Calendar Spread versus Long Underlying", -1, legs, groups );
        }
        // call calendar spread versus short underlying (BLT-U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.CALL),
                    leg(OrderType.BUY, OptionType.CALL),
                    leg(OrderType.SELL, OptionType.UNDERLYING)
            );
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("BLT-U", "Call Calendar Spread versus Short Underlying", -1, legs, groups );
        }
        // put calendar spread versus long underlying (BRT+U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.UNDERLYING)
            );
            // BRT's group layout over the two put legs.
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("BRT+U", "Put Calendar Spread versus Long Underlying", -1, legs, groups );
        }
        // put calendar spread versus short underlying (BRT-U)
        {
            final LegTemplate[] legs = legs(
                    leg(OrderType.SELL, OptionType.PUT),
                    leg(OrderType.BUY, OptionType.PUT),
                    leg(OrderType.SELL, OptionType.UNDERLYING)
            );
            final Group[] groups = groups(
                    expiryGroup(
                            GroupType.ASCENDING,
                            legs[0],
                            legs[1]
                    ),
                    strikeGroup(
                            legs[0],
                            legs[1]
                    )
            );
            strat("BRT-U", "Put Calendar Spread versus Short Underlying", -1, legs, groups );
        }
    }

    /**
     * Wraps the arguments into one OptionStrategyTemplate and appends it to strats. No existing
     * entry is checked, so registering the same code twice keeps both, and find() then returns the
     * earlier one.
     */
    public void strat(String code, String name, int numTicks, LegTemplate[] legs, Group[] groups) {
        strats.add(new OptionStrategyTemplate(code, name, numTicks, legs, groups));
    }

    /**
     * Scans strats in registration order and returns the first template whose id field equals the
     * argument. It returns null when nothing matches, so callers have to check the result.
     */
    public OptionStrategyTemplate find(String id) {
        for (final OptionStrategyTemplate strat : strats) {
            if (strat.id.equals(id)) return strat;
        }
        return null;
    }
}
