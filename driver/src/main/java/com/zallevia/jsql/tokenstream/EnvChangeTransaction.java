package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.Util;

public class EnvChangeTransaction extends EnvChange
{
	private byte type;
	private long transactionDescriptor;
	
	public EnvChangeTransaction(byte type, byte[] buffer, int position)
	{
		this.type = type;
		int transactionDescriptorLength = buffer[position++] & 0x0FF;
		if (transactionDescriptorLength != 0)
		{			
			this.transactionDescriptor = Util.readLong(buffer, position); 
		}
	}
	
	public byte getType()
	{
		return this.type;
	}
	
	/***
	 * Return the transaction descriptor value for a transaction change
	 * either for start, commit, or rollback.
	 * @return transaction descriptor or zero when none was sent.
	 */
	public long getTransactionDescriptor()
	{
		return this.transactionDescriptor;
	}
}
