package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.IOBuffer;

/***
 * Re-write of the ColumnData class. This class contains a payload 
 * of column meta data. It is generated as a response to a query.
 * The response contains a sequence of these types of instances
 * as basically the meta-data for the result set is collected into
 * a list of column data information objects.
 *
 */
public final class ColumnData
{
	/***
	 * Updatable status values.
	 */
	public static final int UPDATABLE_READ_ONLY = 0;
	public static final int UPDATABLE_READ_WRITE = 1;
	public static final int UPDATABLE_UNKNOWN = 2;

	public boolean isLOBHandle;

	/***
	 * Column level metadata.
	 */
	private int userType;
	private short flags;
	private TypeInfo typeInfo;
	private byte numParts;
	private String tableName;
	private String colName;

	/***
	 * Read the column meta data from the byte buffer. The table name
	 * is only present for text, ntext and image columns.
	 * @param byteBuffer buffer positioned at the column data.
	 */
	public ColumnData(TdsByteBuffer byteBuffer)
	{
		this.userType = byteBuffer.readLongLE();
		this.flags = byteBuffer.readShortLE();
		this.typeInfo = new TypeInfo(byteBuffer);
		if (this.typeInfo.getType() == 35 || this.typeInfo.getType() == 99 || this.typeInfo.getType() == 34)
		{
			this.numParts = byteBuffer.readByte();
			for (int i = 0; i < this.numParts; i++)
			{
				String part = byteBuffer.readUSVarchar();
				this.tableName = this.tableName == null ? part : this.tableName + "." + part;
			}
		}
		this.colName = byteBuffer.readBVarchar();
	}
	
	@Deprecated
	public ColumnData(String Name, int typeId)
	{
		this.colName = Name;
		this.typeInfo = new TypeInfo();
		this.typeInfo.setType(typeId);
	}

	/***
	 * Constructor of this class which takes the return value data.
	 * The column name, user type and type information are taken
	 * from this source.
	 * 
	 * @param stream Return value the column data is taken from.
	 */
	@Deprecated
	public ColumnData(StreamReturnValue stream)
	{
		this.colName = stream.getParamName();
		this.userType = stream.getUserType();
		this.typeInfo = stream.getTypeInfo();
	}
	
	/***
	 * Construct a column data holding only the column name.
	 */
	public ColumnData(String columnName)
	{
		this.colName = columnName;
	}

	public int getUserType()
	{
		return this.userType;
	}

	/***
	 * Return true if while column of data can be null.
	 * @return true if can be null.
	 */
	public boolean isNullable()
	{
		return (flags & 0x01) != 0;
	}

	/***
	 * Return true if column data is case sensitive.
	 */
	public boolean isCaseSen()
	{
		return (flags & 0x02) != 0;
	}
	
	/***
	 * Return an integer value indicating the updatability of this
	 * column. The value can either be UPDATABLE_READ_ONLY,
	 * which is 0, UPDATABLE_READ_WRITE which is 1, or
	 * UPDATABLE_UNKNOWN which is 2.
	 * @return value indicating updatability.
	 */
	public int updatable()
	{
		return (flags & 0x0C) >> 2;
	}
	
	/***
	 * Return true if this column is an identity value. 
	 * @return true if identity.
	 */
	public boolean isIdentity()
	{
		return (flags & 0x10) != 0;
	}

	/***
	 * Return true if column is computed.
	 * @return true if computed.
	 */
	public boolean isComputed()
	{
		return (flags & 0x20) != 0;
	}

	/***
	 * Return true if this column is a sparse-column-set.
	 * A sparse column set is a column set. It is only
	 * meaningful in the context of a table result set,
	 * which must include a set of sparse columns.
	 * 
	 * @return true if this is a sparse column set.
	 */
	public boolean isSparseColumnSet()
	{
		return (flags & 0x400) != 0;
	}
	
	/***
	 * Return true if this column is encrypted.
	 * @return true if encrypted.
	 */
	public boolean isEncrypted()
	{
		return (flags & 0x800) != 0;
	}

	/***
	 * Return true if this column is hidden. This means
	 * the column is not returned by a SELECT * query,
	 * but it is returned if named explicitly in the
	 * select-list section.
	 * @return true if hidden.
	 */
	public boolean isHidden()
	{
		return (flags & 0x2000) != 0 ;
	}
	
	/***
	 * Return true if this column is a key column.
	 * @return true if it is a key column.
	 */
	public boolean isKey()
	{
		return (flags & 0x4000) != 0;
	}
	
	/***
	 * Return true if nullablity of this column is unknown.
	 * @return true if artibuite of nullable is unknown.
	 */
	public boolean isNullableUnknown()
	{
		return (flags & 0x8000) != 0;
	}
	
	/***
	 * Returns the TypeInfo class instance of the column type
	 * information for this column.
	 * @return TypeInfo of this column.
	 */
	public TypeInfo getTypeInfo()
	{		
		return this.typeInfo;
	}
	
	/***
	 * Returns the number of parts of the table name. This
	 * value is only read for text, ntext and image columns.
	 * 
	 * @return number of table name parts.
	 */
	public byte getNumParts()
	{
		return this.numParts;
	}
	
	/**
	 * This method return the table name that owns this column.
	 * */
	public String getTableName() 
	{
		return this.tableName;
	}
	
	/**
	 * The goal here is to manually adjust the table name value.
	 * */
	@Deprecated
	public void setTableName(String name)
	{
		this.tableName = name;
	}
	
	/**
	 * get the column name.
	 * @return the name.
	 */
	public String getColName(){return this.colName;}
	
	
	/**
	 * The goal here is to manually adjust the column name value.
	 * */
	@Deprecated
	public void setColName(String name)
	{
		this.colName=name;
	}
	
	/***
	 * Test helper. Use the type and length to return
	 * a string representation of the data type. This is not
	 * a perfect solution as there is so much that is not
	 * done for types with a note concerning precision, scale,
	 * lengths, or anything else that might help. The type
	 * name is somewhat correct, but not all the necessary
	 * additional information is considered.
	 * 
	 * @return string name of type.
	 */
	public String getTypeName()
	{
		switch(typeInfo.getType())
		{
		    // Fixed length types.
		    case 61: return "datetime"; 
		    case 111:
			switch(typeInfo.getLength())
			{
			case 4: return "smalldatetime";
			case 8: return "datetime";
			default: return "uniqueidentifier";
			}
		    case 58: return "smalldatetime";
		    case 59: return "real";
		    case 60: return "money";
		    case 109:
			switch(typeInfo.getLength())
			{
			case 4: return "real";
			case 8: return "float";
			default: return "smallmoney";
			}
		    case 62: return "float";
		    case 110:
			switch(typeInfo.getLength())
			{
			case 4: return "smallmoney";
			case 8: return "money";
			default: return "smalldatetime";
			}
		    case 122: return "smallmoney";
		    case 104:
			
		    case 50: return "bit";
		    case 173: return userType == 80 ? "timestamp" : "binary";
			
		    case 48: return "tinyint";
		    case 52: return "smallint";
		    case 56: return "int";
		    case 127: return "bigint";
		    case 38: 
			switch(typeInfo.getLength())
			{
			case 1: return "tinyint";
			case 2: return "smallint";
			case 4: return "int";
			case 8: return "bigint";
			default: return "real";
			}
		    
		    case 108: return "numeric";
		    case 106: return "decimal";
		    
		    
		    // Variable length types.
		    case 36: return "uniqueidentifier";
		    case 165: return "varbinary";
		    case 34: return "image";
		    case 35: return "text";
		    case 99: return "ntext";
		    case 167: return "varchar";
		    case 175: return "char";
		    case 231: return "nvarchar";
		    case 239: return "nchar";
		    case 240: return typeInfo.getUdtInfo().getTypeName();
		    case 40: return "date";
		    case 42: return "datetime2";
		    case 41: return "time";
		    case 43: return "datetimeoffset";
		    case 241: return "xml";
		    case 98: return "sql_variant";
		    
		}
		return "";
	}
	/**
	 * Only the metadata portion of this collumn needs to be written. Not the actual data in the column.(Row)
	 *
	 */
	public void write(IOBuffer buffer) 
	{
		buffer.bufferAppendULongLE(this.userType);	
		buffer.bufferAppendShort(this.flags);
		this.typeInfo.write(buffer);
		buffer.bufferAppendBVarchar(this.colName);
		
	}

}
