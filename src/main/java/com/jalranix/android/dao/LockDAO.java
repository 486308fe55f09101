/*
 * Holds a definition id and whether it was edited. Equality and hash use only the id, so two
 * instances with the same id match in sets and maps whatever their edited flag.
 */
package com.jalranix.android.dao;

public class LockDAO {

	private String definitionId;

	private boolean edited;
	
	public LockDAO(String definitionId, boolean edited) {
		super();
		this.definitionId = definitionId;
		this.edited = edited;
	}

	public String getDefinitionId() {
		return definitionId;
	}

	public boolean isEdited() {
		return edited;
	}

	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null id hashes as 0, consistent with equals treating two null ids as equal.
		result = prime * result + ((definitionId == null) ? 0 : definitionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LockDAO other = (LockDAO) obj;
		if (definitionId == null)
		{
			if (other.definitionId != null)
				return false;
		}
		else if (!definitionId.equals(other.definitionId))
			return false;
		return true;
	}
	
}
