/*
 * Lists four order expiry kinds, each with a string id and an integer code, and looks a kind up by
 * either one with a linear scan that returns null when nothing matches.
 */
package de.lorvivia.toolkit.orders;

public enum OrderExpiryType {
  GFD( "GFD", 0 ),
  GTC( "GTC", 1 ),
  GTD( "GTD", 2 ),
  EOM( "EOM", 3 );

  public static OrderExpiryType getById( String id )
  {
    for ( OrderExpiryType expiryType : values() )
    {
      // equals is called on the constant's id, so a null argument yields null rather than an
      // exception.
      if ( expiryType.id.equals( id ) )
      {
        return expiryType;
      }
    }
    return null;
  }

  public static OrderExpiryType getByCode( int code )
  {
    for ( OrderExpiryType expiryType : values() )
    {
      if ( expiryType.code == code )
      {
        return expiryType;
      }
    }
    return null;
  }

  public final String id;
  public final int code;

  OrderExpiryType( String id, int code )
  {
    this.id = id;
    this.code = code;
  }
}
