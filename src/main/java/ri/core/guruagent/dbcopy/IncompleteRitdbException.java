package ri.core.guruagent.dbcopy;

//**************************************************************************************************************
//* IncompleteRitdbException:: Exception thrown by RitdbAssembler when RITdb pieces are missing
//**************************************************************************************************************
public class IncompleteRitdbException extends Exception
{
	//***************************************************************
	//* Constructors
	//***************************************************************
	public IncompleteRitdbException(int missingCnt, String missing, boolean possibleRaceCondition)
	{
		// RitdbAssembler builds both values from one RitdbSorter, e.g. missingCnt 2 with missing
		// "3,5". This class does not check that they agree.
		_missingCnt = missingCnt;
		_missing = missing;
		_possibleRaceCondition = possibleRaceCondition;
	}
	
	//***************************************************************
	//* get the missing count
	//***************************************************************
	public int missingCnt()
	{ return _missingCnt; }
	
	//***************************************************************
	//* get the missing (string) spec of which record(s) are
	//* missing
	//***************************************************************
	public String missing()
	{ return _missing; }
	
	//***************************************************************
	//* isPossibleRaceCondition():: returns true when the only
	//* missing item is the next to the last item
	//***************************************************************
	public boolean isPossibleRaceCondition()
	{ return _possibleRaceCondition; }
	
	//***************************************************************
	//* data
	//***************************************************************
	private int _missingCnt = 0;
	private String _missing = null;
	/**
	 * RitdbSequencer skips the file whether this is true or false. The flag only changes the level
	 * and wording of its log line.
	 */
	private boolean _possibleRaceCondition = false;
}
