/*
 * Groups error codes for two kinds of quote-server request, each an enum with a numeric index and
 * an ErrorScope. The static find methods turn a numeric error ID into the matching constant. The
 * same index means different errors in the two enums, so an ID can only be read together with the
 * request it came from.
 */
package de.lorvivia.toolkit;

public class QuoteServerErrors {
	
public interface QuoteServerError {
		public int getIndex();
		public ErrorScope getScope();
	}

public enum ErrorScope {
		ALL, INSTRUMENT, EXCHANGE, INSTRUMENT_EXCHANGE, PARAMETERS
	}

	public enum AggregateHistoryError implements QuoteServerError {
		NO_PERMISSION(1, ErrorScope.INSTRUMENT_EXCHANGE), 
		NO_ISIN_FOR_MARKET(2, ErrorScope.INSTRUMENT_EXCHANGE), 
		START_TIME_LATER_THAN_END_TIME(3, ErrorScope.PARAMETERS), 
		LIMIT_EXCEEDED(4, ErrorScope.PARAMETERS);
		private final int index;
		private final ErrorScope scope;
		private AggregateHistoryError(final int index, final ErrorScope scope){
			this.index = index;
			this.scope = scope;
		}
		@Override
		public int getIndex() {
			return index;
		}
		@Override
		public ErrorScope getScope() {
			return scope;
		}
		/**
		 * Renders as the constant name followed by the index, for example "LIMIT_EXCEEDED (4)".
		 */
		@Override
		public String toString(){
			getScope();
			return name() + " (" + index + ")";
		}
	}
	
	public enum QuoteSnapshotError implements QuoteServerError {
		NO_PERMISSION(1, ErrorScope.INSTRUMENT_EXCHANGE), 
		NO_ISIN_FOR_MARKET(2, ErrorScope.INSTRUMENT_EXCHANGE), 
		MARKET_NOT_FOUND(3, ErrorScope.EXCHANGE);
		public final int index;
		public final ErrorScope scope;
		private QuoteSnapshotError(final int index, final ErrorScope scope){
			this.index = index;
			this.scope = scope;
		}
		@Override
		public int getIndex() {
			return index;
		}
		@Override
		public ErrorScope getScope() {
			return scope;
		}
		@Override
		public String toString(){
			return name() + " (" + index + ")";
		}
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose index equals errorID,
	 * or null if none does. For example, findAggregateHistoryError(3) gives
	 * START_TIME_LATER_THAN_END_TIME, while findQuoteSnapshotError(4) gives null because that enum
	 * only uses 1 to 3.
	 */
	private static <T extends Enum<T> & QuoteServerError> T findError(final int errorID, final T[] values) {
		for (final T error : values) {
			if (error.getIndex() == errorID) return error; 
		}
		return null;
	}
	
	public static AggregateHistoryError findAggregateHistoryError(final int errorID) {
		return findError(errorID, AggregateHistoryError.values());
	}
	
	public static QuoteSnapshotError findQuoteSnapshotError(final int errorID) {
		return findError(errorID, QuoteSnapshotError.values());
	}
}
