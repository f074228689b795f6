package com.ralrilor.protocol.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts list starts empty; callers add to it through the returned reference.
 */
public class QueryShareUserResult extends BaseResult 
{
	private List<String> accounts = new ArrayList<String>();
	
	public List<String> getAccounts() 
	{
		return accounts;
	}
}
