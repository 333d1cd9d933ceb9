package com.zallevia.jsql;

import java.sql.Types;

/** Helper methods for dealing with SQL metadata. */

public class DataTypes2
{    
    /**
     * Builds the table when the class loads, so the static lookups below can index nativeTypes
     * without a null check.
     */
    static 
    { if(DataTypes2.nativeTypes == null) initTypeTable(); }

    /** Return string describing specified jdbc type.
    @param t Jdbc type to decode.
    @return Jdbc type description.
    @exception JSQLException Error reported from jsql engine.
    */
    public static String jdbcTypeName(int t) throws JSQLException
      {
        String s = "";        
  
        // Linear scan where the lowest index wins, because several entries share a JDBC type.
        // Types.DECIMAL finds SMALLMONEY (14) before DECIMAL (106). An unmatched type gives an
        // empty name.
        int n = nativeTypes.length;
        for(int i = 0; i < n; i++)
        { if(nativeTypes[i] != null)
             if(nativeTypes[i].sqlType == t) { s = nativeTypes[i].columnName; break; }
        }
        
        return new StringBuffer("JDBC type:").append(s).append(" (").append(t).append(")").toString();
      }    
    
    /** Map native type */
    static public int nativeTypeMapping(int t, int len, boolean jcs2)
    {  
        // Each test returns at once, so the order decides the result. INT4_NULL becomes INT_NULL
        // with no length check.
        if(t == INT4_NULL) return INT_NULL;    
        if(t == INT2_NULL) return SMALLINT;    
        if(t == INT1_NULL) return TINYINT;     
        
        if(t == SMALLDATETIME_ALT) return SMALLDATETIME;
        if(t == DATETIME_ALT) return DATETIME;
        
        if(t == SMALLMONEY_ALT) return SMALLMONEY;
        if(t == MONEY8_NULL) return MONEY;
        
        if(t == REAL_ALT) return REAL;
        if(t == FLOAT_NULL) return FLOAT;
        if(t == BIT_ALT) return BIT;
        // Only the base ids are narrowed by len. INT_NULL with len 4 stays INT_NULL, and DATETIME
        // with len 8 stays DATETIME.
        if((t == INT_NULL) && (len == 1)) return TINYINT;
        if((t == INT_NULL) && (len == 2)) return SMALLINT;
        if((t == DATETIME) && (len == 4)) return SMALLDATETIME;
        if((t == MONEY) && (len == 4)) return SMALLMONEY;
        if((t == FLOAT) && (len == 4)) return REAL;

        // With jcs2 set, CHAR and BINARY are reported as their variable counterparts. Ids not
        // matched anywhere come back unchanged.
        if(jcs2)
        {
          if(t == CHAR) return VARCHAR;
          if(t == BINARY) return VARBINARY;
        }
        return t;
    }    
    
    /** Create SQL type table. */
    static void initTypeTable()
    { 
      // 256 slots let any unsigned type byte (0..255) index the table directly. Ids with no entry
      // stay null, and slot 0 is never filled.
      nativeTypes = new ColumnInfo2[256];
      
      nativeTypes[LONGVARBINARY] = new ColumnInfo2("longvarbinary", "image", "[B", Types.LONGVARBINARY);
      nativeTypes[LONGVARBINARY].resolved = false;
      nativeTypes[LONGVARCHAR]    = new ColumnInfo2("longvarchar", "text", "java.lang.String", Types.LONGVARCHAR);
      nativeTypes[NTEXT]          = new ColumnInfo2("longvarchar", "ntext", "java.lang.String", Types.LONGVARCHAR);

      nativeTypes[INT_NULL]       = new ColumnInfo2("int", "int", "java.lang.Integer", Types.INTEGER);
      nativeTypes[CHAR]           = new ColumnInfo2("char", "char", "java.lang.String", Types.CHAR);
      nativeTypes[VARCHAR]        = new ColumnInfo2("varchar", "varchar", "java.lang.String", Types.VARCHAR);
      // NCHAR and NVARCHAR also report Types.CHAR. A reverse lookup of Types.CHAR therefore lands
      // on CHAR (175), the lowest of the three indexes.
      nativeTypes[NCHAR]                    = new ColumnInfo2("char", "nchar", "java.lang.String", Types.CHAR);
      nativeTypes[NVARCHAR]                 = new ColumnInfo2("char", "nvarchar", "java.lang.String", Types.CHAR);
      nativeTypes[BINARY]         = new ColumnInfo2("binary", "binary", "[B", Types.BINARY);
      nativeTypes[VARBINARY]      = new ColumnInfo2("varbinary", "varbinary", "[B", Types.VARBINARY);
      nativeTypes[TINYINT]        = new ColumnInfo2("tinyint", "tinyint", "java.lang.Short", Types.TINYINT);
      nativeTypes[SMALLINT]       = new ColumnInfo2("smallint", "smallint", "java.lang.Short", Types.SMALLINT);
      nativeTypes[BIT]            = new ColumnInfo2("bit", "bit", "java.lang.Boolean", Types.BIT);
      nativeTypes[REAL]           = new ColumnInfo2("real", "real", "java.lang.Float", Types.FLOAT);        // as FLOAT
      nativeTypes[MONEY]          = new ColumnInfo2("decimal", "money", "java.math.BigDecimal", Types.DECIMAL);     // as DECIMAL
      nativeTypes[DATETIME]       = new ColumnInfo2("timestamp", "datetime", "java.sql.Timestamp", Types.TIMESTAMP); // as TIMESTAMP
      nativeTypes[SMALLDATETIME]  = new ColumnInfo2("timestamp", "smalldatetime", "java.sql.Timestamp", Types.TIMESTAMP); // as TIMESTAMP
      nativeTypes[DECIMAL]        = new ColumnInfo2("decimal", "decimal", "java.math.BigDecimal", Types.DECIMAL);
      nativeTypes[NUMERIC]        = new ColumnInfo2("numeric", "numeric", "java.math.BigDecimal", Types.NUMERIC);
      nativeTypes[FLOAT]          = new ColumnInfo2("float", "float", "java.lang.Double", Types.DOUBLE);     // as DOUBLE
      nativeTypes[SMALLMONEY]     = new ColumnInfo2("decimal", "smallmoney", "java.math.BigDecimal", Types.DECIMAL); //as DECIMAL
      nativeTypes[UNIQUEIDENTIFIER] = new ColumnInfo2("binary", "uniqueidentifier", "[B", Types.BINARY);     // as BINARY
    }
    
   /** Normalize native type to canonical form.
    @param t Native type id.
    @return Normalized type id.
    */
    public static int normalizeNativeType(int t)
      {
          // isFixedLength throws on these alternate ids, so they must be rewritten before that
          // check. Every other id is returned unchanged.
          if(t == CHAR_ALT2) return CHAR;
          if(t == CHAR_ALT) return CHAR;
          if(t == BINARY_ALT) return BINARY;
          if(t == BINARY_ALT2) return BINARY;
        return t;
      }

   public static int nativeFixedLength(int t)  throws JSQLException
      {
         // Byte width of fixed-size ids. Any id not listed, variable-length ones included, returns
         // 0.
         switch(t)
         { case BIT:
           case BIT_ALT:
           case INT1_NULL:      return 1;
           case INT2_NULL:     return 2;
           case INT4_NULL:
           case REAL_ALT:
           case SMALLMONEY:   return 4;
           case FLOAT:
           case FLOAT_NULL:
           case MONEY8_NULL:
           case MONEY:        return 8;
           case DATETIME:
           case DATETIME_ALT: return 8;
           case SMALLMONEY_ALT: return 4;
           case SMALLDATETIME_ALT:       return 4;
         }
        return 0;
      }

    /** Determine actual sql device column prefix length. 
    @param t Encoded sql column type.
    @param multiByte Column is UCS2 encoded.
    @return Bytes used to store length or text of indicated column.
    */
    public static int columnLength(int t, boolean multiByte) throws JSQLException
    {
       // Width of the length prefix, not of the data. It is 1 or 2 bytes for char and binary types
       // depending on multiByte, 4 for text and image, and 1 for everything else.
       switch(t)
             {
                case CHAR:
                case NCHAR:
                case VARCHAR:
                case NVARCHAR:
                case BINARY:
                case VARBINARY:
                        return (multiByte) ? 2 : 1;

                case LONGVARCHAR:
                case NTEXT:
                case LONGVARBINARY:
                           return 4;
                default:  return 1;
             }
    }

    /** Test for fixed length data type.
    @param con Connection (ued for diagnostics).
    @param t Native data type id.
    @param multiByte Darta is Unicode.
    @return <b>true</b> if column data type is fixed length.
    @exception JSQLException Invalid type specifier.
    */
    public static boolean isFixedLength(JSQLConnection con, int t, boolean multiByte) throws JSQLException
      {
        // con is used only for the error. An id in neither list, such as an alternate id that was
        // not normalized first, throws.
        switch(t)
        { case BIT_ALT:
          case INT1_NULL:
          case INT2_NULL:
          case INT4_NULL:
          case REAL_ALT:
          case DATETIME_ALT:
          case SMALLDATETIME_ALT:
          case FLOAT_NULL:
          case MONEY8_NULL:
          case SMALLMONEY_ALT:

          case TINYINT:
          case SMALLINT:
          case REAL:
          case SMALLDATETIME:          
            return true;
 
          // A false result sends the parser to a length prefix in the record. DECIMAL and NUMERIC
          // are handled before the parser reaches this check.
          case NUMERIC:
          case DECIMAL:
          case INT_NULL:

          case LONGVARBINARY:
          case UNIQUEIDENTIFIER:
          case BINARY:
          case VARBINARY:
          case LONGVARCHAR:
          case NTEXT:
          case CHAR:
          case VARCHAR:
          case NVARCHAR:
          case NCHAR:
          case FLOAT:
          case MONEY:
          case DATETIME:   
          case SMALLMONEY:
          case BIT:
            return false;
        }
       throw new JSQLException(con, "DataTypes::IsFixedLength Unrecognized column type:" + t, true);
        }

    /** Test for numeric data type.
    @return <B>true</B> if datatype is numeric.
    @param t sql datatype.
    @exception JSQLException type is invalid.
    */
    public static boolean isNumericType(int t) throws JSQLException
     { 
        // Ids not listed return false. This method never actually throws.
        switch(t)
        { case DECIMAL:
          case NUMERIC:
          case FLOAT:
          case INT4_NULL:
          case SMALLINT:
          case INT_NULL:
          case REAL:
          case MONEY:
          case SMALLMONEY:
             return true;
        }
     return false;
    }
    
    /** Return JDBC type for corresponding primitive java object type.
    @param con Connection to report error to.
    @param javaClass Java object.
    @return JDBC type id.
    @exception JSQLException Class cannot be mapped.
    */
    public static int jdbcTypeFromClass(JSQLConnection con, Class javaClass) throws JSQLException
      {
       // Matching is by substring of the class name, so order matters. "Timestamp" must be tested
       // before "Time", and any name containing "String", such as StringBuffer or String[], maps
       // to CHAR. A null class throws NullPointerException.
       String className = javaClass.getName();       
       if(className.indexOf("Boolean") >= 0) return Types.BIT;
       if(className.indexOf("Byte") >= 0) return Types.TINYINT;
       if(className.indexOf("String") >= 0) return Types.CHAR;
       if(className.indexOf("Integer") >= 0) return Types.INTEGER;
       if(className.indexOf("Short") >= 0) return Types.SMALLINT;
       if(className.indexOf("Long") >= 0)
           return Types.BIGINT;     
       if(className.indexOf("BigDecimal") >= 0) return Types.DECIMAL;
       if(className.indexOf("Double") >= 0) return Types.DOUBLE;
       if(className.indexOf("Float") >= 0) return Types.FLOAT;
       if(className.indexOf("Timestamp") >= 0) return Types.TIMESTAMP;
       if(className.indexOf("Date") >= 0) return Types.DATE;
       if(className.indexOf("Time") >= 0) return Types.TIME;
       if(className.indexOf("[B") >= 0) return Types.BINARY;
       throw new JSQLException(con, "DataTypes::jdbcTypeFromClass Cannot map class:" + className, true);      
      }
       
    /* Return index into internal native type table for corresponding JDBC type.
    @param sqlType JDBC type to be mapped.
    @return Type index.
    @exception JSQLException Error reported from jsql engine.
    */
    public static int nativeTypeIndex(int sqlType) throws JSQLException
    {  
       // First match wins, so Types.DECIMAL gives 14 (SMALLMONEY), not 106. A result of 0 means
       // not found, since slot 0 never holds an entry.
       int n = nativeTypes.length;
       for(int i = 0; i < n; i++)
          { if(nativeTypes[i] != null)
                 if(nativeTypes[i].sqlType == sqlType) return i;
          }
       return 0;
    }
    
    /** Return JDBC type for corresponding native type id.
    @param con Connect to report error to.
    @return JDBC type id.
    @exception JSQLException Error reported from JSQL engine.
    */
    public static int jdbcTypeFromNative(JSQLConnection con, int T) throws JSQLException
      {
        // Ids outside 0..255 throw ArrayIndexOutOfBoundsException rather than JSQLException.
        if(nativeTypes[T] == null)
             throw new JSQLException(con, "DataTypes::nativeTypeToJdbcType Unknown native type:" + T, true);
        return nativeTypes[T].sqlType;
      }
    
    /** Return string describing specified native SQL type.
    @param t Native type id to decode.
    @return String describing SQL column type.
    @exception JSQLException Error reported from jsql engine.
    */
    public static String sqlTypeName(int t) throws JSQLException
      {
        String s = "";        
        // Ids at or past the table size, or with no entry, still produce a string with an empty
        // name.
        if((t < nativeTypes.length) && (nativeTypes[t] != null)) s = nativeTypes[t].typeName;        
        return new StringBuffer("SQL column type:").append(s).append(" (").append(t).append(")").toString();
      }


    /** Map from simple SQL data types to jdbc data types */
    public static ColumnInfo2[] nativeTypes;   
    
// Native datatypes

    /** Bit */
    static final int BIT = 104;
    /**
     * Every id must stay below 256 to index nativeTypes. Ids must also stay distinct, because they
     * share case labels in the switch statements.
     */
    static final int BIT_ALT = 50;
    /** TinyInt */
    static final int TINYINT = 10;
    /** SmallInt */
    static final int SMALLINT = 11;
    /** SmallDateTime */
    static final int SMALLDATETIME = 12;
    /** Integer */
    static final int INT_NULL = 38; // intn
    static final int INT2_NULL = 52; // int2
    static final int INT1_NULL = 48; // int1
    static final int INT4_NULL = 56; // int4
    static final int CHAR_ALT2 = 39;
    static final int SMALLMONEY = 14;
    static final int MONEY8_NULL = 60;
    static final int SMALLDATETIME_ALT = 58;
    static final int REAL = 16;
    static final int REAL_ALT = 59;
    static final int FLOAT_NULL = 62;

    /** Dec/Numeric */
    static final int DECIMAL = 106;
    static final int NUMERIC = 108;
    static final int MONEY = 110;
    static final int FLOAT = 109;

    /** DateTime */
    static final int DATETIME = 111;
    static final int DATETIME_ALT = 61;

    /** SQL Standard Data Types */
    static final int CHAR = 175;
    static final int NCHAR = 239;
    static final int CHAR_ALT = 47;

    /** VarChar */
    static final int VARCHAR = 167;
    static final int NVARCHAR = 231;

    /** Text */
    static final int LONGVARCHAR = 35;
    static final int NTEXT = 99;

    /** SmallMoney */
    static final int SMALLMONEY_ALT = 122;

    /** UniqueIdentifier */
    static final int UNIQUEIDENTIFIER = 36;

    /** Binary */
    static final int BINARY = 173;
    static final int BINARY_ALT = 37;
    static final int BINARY_ALT2 = 45;

    /** VarBinary */
    static final int VARBINARY = 165;

    static final int LONGVARBINARY = 34;
}
