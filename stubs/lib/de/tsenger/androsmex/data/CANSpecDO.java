/* Stand-in for androsmex's CANSpecDO (see README): a stored CAN with its holder's name and NIF. */
package de.tsenger.androsmex.data;

public class CANSpecDO {

	private final String can;
	private final String userName;
	private final String userNif;

	public CANSpecDO(final String can, final String userName, final String userNif) {
		this.can = can;
		this.userName = userName;
		this.userNif = userNif;
	}

	public String getCanNumber() { return this.can; }

	public String getUserName() { return this.userName; }

	public String getUserNif() { return this.userNif; }

	/** Dos registros son el mismo si guardan el mismo CAN. */
	@Override
	public boolean equals(final Object o) {
		return o instanceof CANSpecDO && String.valueOf(this.can).equals(((CANSpecDO) o).can);
	}

	@Override
	public int hashCode() {
		return String.valueOf(this.can).hashCode();
	}
}
