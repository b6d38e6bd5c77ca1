/*
 * Persists player profiles in MIDP record stores and restores them into the shared KybernatorGame
 * and ScoreClient objects. A PROFILES store holds one record with the last profile name. A store
 * named after the profile holds three records: the encoded user name, the encoded password, and a
 * packed config of eight 4-byte ints followed by five arrays in writeArray's layout. A GAMESTATE_
 * store holds one record with the game and enemy states. loadProfile repairs or creates stores
 * before reading and calls saveProfile to fill a fresh profile. Offsets are implicit, so every
 * reader must keep the same field order as the writer.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class ProfileStore extends GameData
{
    /**
     * Fetched once when the singleton is built; every method reads and writes game values through
     * this reference.
     */
    private KybernatorGame  game  = KybernatorGame.getInstance();
    private static ProfileStore inst;
	
    private ProfileStore()
    {
    }
	
    /**
     * Builds the single instance on the first call and returns that same object on every later
     * call.
     */
    public static ProfileStore getInstance()
    {
		if ( inst == null )
			inst = new ProfileStore();
		
		return inst;
    }
		
    public void addPoints( int deltaScore )
    {
        // currentScore holds the running score; it is capped at 9999999, so a large sum stops at
        // that value.
        game.currentScore = game.currentScore + deltaScore;
		
        if ( game.currentScore > 9999999 )
			game.currentScore = 9999999;
    }
	
    /**
     * Returns true only when the PROFILES store had to be rebuilt with DEFAULTUSER, which then
     * replaces the given name. A null name means the name stored in PROFILES is used. Any
     * exception is caught and ends the load where it stood, so game fields may be partly updated.
     */
    public boolean loadProfile( String selectedProfile )
    {
		boolean createdDefaultProfile = false;
		
		try
		{
			RecordStore prf = RecordStore.openRecordStore( "PROFILES", true );
			
			// if there is no user stored, create default user
			if ( prf.getNumRecords() != 1 )
			{
				if ( game.debug )
					System.out.println( "Create default user config:" + selectedProfile );
				
				// A store with zero or several records is dropped and rebuilt; deleteRecordStore
				// needs the store closed first, and afterwards record 1 is the only name record.
				prf.closeRecordStore();
				RecordStore.deleteRecordStore( "PROFILES" );
				
				prf = RecordStore.openRecordStore( "PROFILES", true );
				
				prf.addRecord( game.codec.toBytes( "DEFAULTUSER" ), 0, "DEFAULTUSER".length() );
				selectedProfile = "DEFAULTUSER";
				createdDefaultProfile = true;
			}
			
			// Only reached with a null name when PROFILES already held its single record, so
			// record 1 exists.
			if ( selectedProfile == null )
				selectedProfile = game.codec.fromBytes( prf.getRecord( 1 ) );
			prf.closeRecordStore();
			
			// restore the user config
			RecordStore rs = RecordStore.openRecordStore( selectedProfile, true );
			
			if ( game.debug )
				System.out.println( "Try to open configRecordStore with following name:" + selectedProfile + " Opened store size:" + rs.getNumRecords() + " Needed size:"
					+ 3 );
			
			// A profile store is valid only with exactly three records. Anything else is rebuilt
			// with three empty records, so saveProfile's setRecord calls on ids 1 to 3 find them.
			if ( rs.getNumRecords() != 3 ) 
			{
				if ( game.debug )
					System.out.println( "FAILED! Create store for new user:" + selectedProfile );

				rs.closeRecordStore();
				RecordStore.deleteRecordStore( selectedProfile );
				rs = RecordStore.openRecordStore( selectedProfile, true );
				
				for ( int i = 1; i <= 3; ++i )
				{
					rs.addRecord( null, 0, 0 );
				}
				
				// Closed before saveProfile, which reopens the store by the same name to write the
				// current game values into the three records.
				rs.closeRecordStore();
				saveProfile( selectedProfile, false );
				ScoreClient.getInstance().defaultUser = selectedProfile;
				// A fresh profile starts with continue off, and this early return skips the config
				// parsing below.
				game.continueMode = false;
				return createdDefaultProfile;
			}
			
			if ( game.debug )
				System.out.println( "SUCESS! Loading config" );
			
			int recordId = 1;
			
			// Records 1 and 2 hold base64 text of the credentials, in the order saveProfile writes
			// them.
			byte[] data = rs.getRecord( recordId++ );
			ScoreClient.getInstance().userName = game.scoreClient.base64Decode( game.codec.fromBytes( data ) );
			
			data = rs.getRecord( recordId++ );
			ScoreClient.getInstance().password = game.scoreClient.base64Decode( game.codec.fromBytes( data ) );
			
			if ( game.debug )
			{
				System.out.println( "Load Userlogin:" + ScoreClient.getInstance().userName );
				System.out.println( "Load Password:<hidden>" );
			}
			
			// new data reader
			int ptr = 0;
			data = rs.getRecord( recordId++ );
			int length = data.length;
		
			if ( game.debug )
				System.out.println( "Loading GameConfig! Total length:" + length );
			
			// Each int takes 4 bytes at offsets 0, 4, 8 and so on. The ptr += 4 steps before each
			// read, so clientId is read at offset 28 and the arrays start at ptr + 4, which is 32.
			game.continueMode = game.codec.readInt( data, ptr, 4 ) == 1;
			game.languageIndex = game.codec.readInt( data, ptr += 4, 4 );
			game.unsentScoreMask = game.codec.readInt( data, ptr += 4, 4 );
			// FLAGS[8] is 1 whenever any bit of the unsent score mask is set.
			game.FLAGS[8] = game.unsentScoreMask != 0 ? 1 : 0; 
			// languageIndex is used as an array index at once, so a stored value out of range throws
			// and leaves the load half done.
			game.currentLines = game.textLines[game.languageIndex];
			game.currentLevel = game.codec.readInt( data, ptr += 4, 4 );
			game.currentScore = game.codec.readInt( data, ptr += 4, 4 );
			game.loadedGame = game.codec.readInt( data, ptr += 4, 4 ) == 1;
			game.adFreeCounter = game.codec.readInt( data, ptr += 4, 4 );
			game.clientId = game.codec.readInt( data, ptr += 4, 4 );
			
			// read states
			ptr = readArray( game.OPTIONS, data, ptr + 4 );
			// The arrays must be read in the same order writeArray stores them; each call returns
			// the offset of the next one.
			ptr = readArray( game.topUnlockedLevel, data, ptr );
			ptr = readArray( game.highScores, data, ptr );
			ptr = readArray( game.highScoreRecordIds, data, ptr );
			ptr = readArray( game.startLevel, data, ptr );
			// end data reader
			
			if ( !game.continueMode || game.currentLevel >= 20 )
			{
				// Continue stays on only if it was stored as on and the saved level is below 20.
				// For example, a stored level of 20 clears it, and FLAGS[0] and loaded mirror the
				// outcome.
				game.FLAGS[0] = 0;
				game.continueMode = false;
				game.loaded = false;
			}
			else
			{
				game.FLAGS[0] = 1;
				game.loaded = true;
			}
			
			// Difficulty is not part of the stored config, so every load that gets this far resets
			// it to 1.
			game.difficultyLevel = 1;
			
			if ( game.debug )
			{
				for ( int i = 0; i < game.topUnlockedLevel.length; ++i )
				{
					System.out.println( "topUnlockedLevel[" + i + "]:" + game.topUnlockedLevel[i] );
				}

				for ( int i = 0; i < game.highScores.length; ++i )
				{
					System.out.println( "highScores[" + i + "]:" + game.highScores[i] );
				}

				for ( int i = 0; i < game.highScoreRecordIds.length; ++i )
				{
					System.out.println( "highScoresLastRecordId[" + i + "]:" + game.highScoreRecordIds[i] );
				}

				for ( int i = 0; i < game.startLevel.length; ++i )
				{
					System.out.println( "bestLevelHighScores[" + i + "]:" + game.startLevel[i] );
				}

				System.out.println( "soundActive:" + game.OPTIONS[0][0] );
				System.out.println( "currentLevel:" + game.currentLevel );
				System.out.println( "score:" + game.currentScore );
				System.out.println( "uploadDoneFlag:" + game.unsentScoreMask );
				System.out.println( "continueMode:" + game.continueMode );
				System.out.println( "continueAfterLoadConfig:" + game.loadedGame );
				System.out.println( "difficultyLevel:" + game.difficultyLevel );
				System.out.println( "gameType:" + game.gameType );
				System.out.println( "currentLanguage:" + game.languageIndex );
				System.out.println( "adFreeCounter:" + game.adFreeCounter );
				System.out.println( "clientID:" + game.clientId );
			}
			
			rs.closeRecordStore();
		} catch ( final Exception ex )
		{
			if ( game.debug )
				ex.printStackTrace();
		}

		return createdDefaultProfile;
    }
	
    /**
     * Reads game.loadState first, then each enemy in array order; each call returns the offset
     * after its own bytes, matching the order saveProfile writes. A missing store is created empty
     * and, like any read failure, leaves loadedGame false.
     */
    public void loadGameState( String selectedProfile )
    {
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "GAMESTATE_" + selectedProfile, true );
			int recordId = 1;
			
			if ( game.debug )
				System.out.println( "Loading GameState for " + selectedProfile );
			
			if ( rs.getNumRecords() != 1 )
			{
				if ( game.debug )
					System.out.println( "Create game state store!" );
			       
				game.loadedGame = false;
			}
			else
			{
				// new data reader
				int ptr = 0;
				byte[] data = rs.getRecord( recordId++ );
				ptr = game.loadState( data, ptr );
				
				for( int e = 0; e < game.enemies.length; ++e )
				{
					ptr = game.enemies[e].readState( data, ptr );
				}
				
				// Integer division, so a currentArea of 12 gives a loadedArea of 2.
				loadedArea = currentArea / 5;
			}
			rs.closeRecordStore();
		} catch ( final Exception ex )
		{
			game.loadedGame = false;
			
			if ( game.debug )
				ex.printStackTrace();
		}
    }
	
    /**
     * Writes the profile name to PROFILES, then records 1 to 3 of the profile store. That store
     * must already hold those three records, as loadProfile creates them, because setRecord on an
     * absent id throws. With defaults true, only the two credential records are written and record
     * 3 keeps its old bytes.
     */
    public void saveProfile( String selectedProfile, boolean defaults )
    {
		RecordStore rs = null;
		try
		{
			int recordId = 1;
			RecordStore prf = RecordStore.openRecordStore( "PROFILES", true );
			
			// Without a name, or with ScoreClient neither enabled nor active, the save goes to
			// DEFAULTUSER and the credentials in ScoreClient are replaced as well.
			if( selectedProfile == null || selectedProfile.length() == 0 || ( !ScoreClient.getInstance().enabled && !ScoreClient.getInstance().active ) )
			{
				if ( game.debug )
					System.out.println( "Config saving for DEFAULTUSR instead:" + selectedProfile );
				
				selectedProfile = "DEFAULTUSER";
				ScoreClient.getInstance().userName = "DEFAULTUSER";
				ScoreClient.getInstance().password = "^PASSWORD^";
			}
			else
			{
				if ( game.debug )
					System.out.println( "Config saving for:" + selectedProfile );
			}
			
			//saving profile name into the profile store
			byte[] dataBuf = game.codec.toBytes( selectedProfile );
			
			// Same repair as in loadProfile: PROFILES must end with exactly one record, holding
			// the name just chosen.
			if ( prf.getNumRecords() != 1 )
			{
				prf.closeRecordStore();
				RecordStore.deleteRecordStore( "PROFILES" );
				
				prf = RecordStore.openRecordStore( "PROFILES", true );
				prf.addRecord( dataBuf, 0, dataBuf.length );
			}
			else
			{
				prf.setRecord( recordId, dataBuf, 0, dataBuf.length );
			}
			prf.closeRecordStore();

			// save rest
			rs = RecordStore.openRecordStore( selectedProfile, true );
			
			recordId = 1;
			// Credentials are base64 encoded before storage, and loadProfile decodes them in the
			// same order.
			dataBuf = game.codec.toBytes( game.scoreClient.base64Encode( ScoreClient.getInstance().userName ) );
			rs.setRecord( recordId++, dataBuf, 0, dataBuf.length );
			
			dataBuf = game.codec.toBytes( game.scoreClient.base64Encode( ScoreClient.getInstance().password ) );
			rs.setRecord( recordId++, dataBuf, 0, dataBuf.length );
			
			// new data saver
			int ptr = 0;
			// One 60000-byte buffer serves both the config and the game state (a level map holding
			// 65535 is stored 4 bytes a value); a larger payload throws and is caught below.
			dataBuf = new byte[60000];
			
			// The eight ints fill offsets 0 to 31, matching loadProfile's reads. The continue flag
			// is stored as 1 only when the player is alive and continueMode is set.
			if ( !defaults ) 
			{
				//write config values
				ptr = game.codec.writeInt( dataBuf, ptr, game.playerAlive ? ( game.continueMode ? 1 : 0 ) : 0, 4 );
				ptr = game.codec.writeInt( dataBuf, ptr, game.languageIndex, 4 );
				ptr = game.codec.writeInt( dataBuf, ptr, game.unsentScoreMask, 4 );
				ptr = game.codec.writeInt( dataBuf, ptr, game.currentLevel, 4 );
				ptr = game.codec.writeInt( dataBuf, ptr, game.currentScore, 4 );
				ptr = game.codec.writeInt( dataBuf, ptr, game.loadedGame ? 1 : 0, 4 );
				ptr = game.codec.writeInt( dataBuf, ptr, game.adFreeCounter, 4 );
				ptr = game.codec.writeInt( dataBuf, ptr, game.clientId, 4 );
				
				ptr = writeArray( game.OPTIONS, dataBuf, ptr, false );
				// When the player is not alive, topUnlockedLevel and startLevel keep their layout but every value
				// is stored as zero.
				ptr = writeArray( game.topUnlockedLevel, dataBuf, ptr, !game.playerAlive );
				ptr = writeArray( game.highScores, dataBuf, ptr, false );
				ptr = writeArray( game.highScoreRecordIds, dataBuf, ptr, false );
				ptr = writeArray( game.startLevel, dataBuf, ptr, !game.playerAlive );
				
				// Only the first ptr bytes of the buffer are stored, so the record is exactly as
				// long as the data written.
				rs.setRecord( recordId++, dataBuf, 0, ptr );
				
				// save the game state as well
				if ( game.loadedGame && game.playerAlive )
				{
					try
					{
						// Failures here are caught locally, so a failed game-state save keeps the
						// config record already written and the profile store is still closed
						// below.
						String storeName = "GAMESTATE_" + selectedProfile;
						RecordStore stateRs = RecordStore.openRecordStore( storeName, true );
						
						// A game-state store is valid with exactly one record; otherwise it is
						// rebuilt with one empty record for the setRecord(1) below.
						if ( stateRs.getNumRecords() != 1 )
						{
							if ( game.debug )
								System.out.println( "Create game state store!" );
						       
							stateRs.closeRecordStore();
							RecordStore.deleteRecordStore( storeName );
							stateRs = RecordStore.openRecordStore( storeName, true );
							
							for ( int i = 1; i <= 1; ++i )
							{
								stateRs.addRecord( null, 0, 0 );
							}
						}
						
						// new game saver for game state
						ptr = 0;
						// The config record is already stored, so the same buffer is reused from
						// offset 0. The game state is written first, then the enemies in array
						// order, which is how loadGameState reads them back.
						ptr = game.saveState( dataBuf, ptr );
						
						for ( int e = 0; e < game.enemies.length; ++e )
						{
							ptr = game.enemies[e].writeState( dataBuf, ptr );
						}
						
						stateRs.setRecord( 1, dataBuf, 0, ptr );
						stateRs.closeRecordStore();
						
						if ( game.debug )
							System.out.println( "Game state saved! Total length:" + ptr );

					} catch ( final Exception ex )
					{
						if ( game.debug )
							ex.printStackTrace();
					}
				}				
			}
			else
			{
				if ( game.debug )
					System.out.println( "Save profile with default data for:" + selectedProfile );
			}
			
			// recordId is one past the last written record, so this prints 3 after a full save and
			// 2 after a defaults save.
			if ( game.debug )
				System.out.println( "Config saved. Rec numbers:" + --recordId );
			
			rs.closeRecordStore();
		} catch ( final Exception ex )
		{
			if ( game.debug )
				ex.printStackTrace();
			
			// If rs was never opened it is still null, and the exception from closing it is
			// swallowed here.
			try
			{
				rs.closeRecordStore();
			} catch ( final Exception e )
			{
			}
		}
    }
	
    /**
     * Layout: one byte giving the width in bytes, then every element at that width in row-major
     * order. Example: for an int[3] holding {5,-2,7}, a width of 2 gives 1+6 = 7 bytes. The width
     * comes from the value of largest magnitude; any negative value needs at least 2 bytes, since
     * one byte reads back unsigned.
     */
    public int writeArray( Object obj, byte data[], int offset, boolean writeZeros )
    {		
		int ofs = offset;
		// largest keeps the signed value with the greatest magnitude, and on a tie the first one
		// stays. For example, {5,-2,7} leaves 7 here and sets negative.
		int largest = 0;
		int len = 0;
		int byteWidth;
		boolean negative = false;
		
		// Element counts come from each row's own length and are not stored, so the reader must
		// pass arrays of the same shape.
		if ( obj instanceof int[][][] )
		{
			int[][][] data3d = (int[][][])obj;
			
			for( int i = 0; i < data3d.length; i++ )
			{
				for( int j = 0; j < data3d[i].length; j++ )
				{
					for( int k = 0; k < data3d[i][j].length; k++ )
					{
						negative |= data3d[i][j][k] < 0;
						if ( Math.abs( data3d[i][j][k] ) > Math.abs( largest ) )
							largest = data3d[i][j][k];
					}
				}
			}
			
			// The width comes from the real values even when writeZeros is set, so a zeroed layout
			// is the same size as a normal one.
			byteWidth = game.codec.byteLength( largest );
			// check for possible negative values
			byteWidth = byteWidth == 1 && negative ? 2 : byteWidth;
			
			// write the byte width
			game.codec.writeInt( data, ofs++, byteWidth, 1 );
			
			for( int i = 0; i < data3d.length; i++ )
			{
				for( int j = 0; j < data3d[i].length; j++ )
				{
					for( int k = 0; k < data3d[i][j].length; k++ )
					{
						game.codec.writeInt( data, ofs + len, writeZeros ? 0 : data3d[i][j][k], byteWidth );
						len += byteWidth;
					}
				}
			}
		}
		else if ( obj instanceof int[][] )
		{
			int[][] data2d = (int[][])obj;
			
			for( int i = 0; i < data2d.length; i++ )
			{
				for( int j = 0; j < data2d[i].length; j++ )
				{
					negative |= data2d[i][j] < 0;
					if ( Math.abs( data2d[i][j] ) > Math.abs( largest ) )
						largest = data2d[i][j];
				}
			}
			
			byteWidth = game.codec.byteLength( largest );
			// check for possible negative values
			byteWidth = byteWidth == 1 && negative ? 2 : byteWidth;

			// write the byte width
			game.codec.writeInt( data, ofs++, byteWidth, 1 );
			
			for( int i = 0; i < data2d.length; i++ )
			{
				for( int j = 0; j < data2d[i].length; j++ )
				{
					game.codec.writeInt( data, ofs + len, writeZeros ? 0 : data2d[i][j], byteWidth );
					len += byteWidth;
				}
			}
		}
		else if ( obj instanceof int[] )
		{
			int[] data1d = (int[])obj;
			
			for( int i = 0; i < data1d.length; ++i )
			{
				negative |= data1d[i] < 0;
				if ( Math.abs( data1d[i] ) > Math.abs( largest ) )
					largest = data1d[i];
			}
			
			byteWidth = game.codec.byteLength( largest );
			// check for possible negative values
			byteWidth = byteWidth == 1 && negative ? 2 : byteWidth;
			
			// write the byte width
			game.codec.writeInt( data, ofs++, byteWidth, 1 );
			
			for( int i = 0; i < data1d.length; ++i )
			{
				game.codec.writeInt( data, ofs + len, writeZeros ? 0 : data1d[i], byteWidth );
				len += byteWidth;
			}
		}
		
		// For an obj that is none of the three int array types, nothing is written, not even the
		// width byte, and offset comes back unchanged.
		ofs += len;
		return ofs;
    }
	
    /**
     * Fills obj in place in row-major order using the stored width and returns the offset after
     * the last value. For example, an int[3] at offset 32 with width 2 is read at offsets 33, 35
     * and 37, and 39 is returned. The width byte is consumed for any obj, so an unsupported type
     * still moves one byte on.
     */
    public int readArray( Object obj, byte data[], int offset )
    {
		int ofs = offset;
		int len = 0;
		// the first byte holds the width of each stored value
		final int byteWidth = game.codec.readInt( data, ofs++, 1 );
		
		if ( obj instanceof int[][][] )
		{
			int[][][] data3d = (int[][][])obj;
			
			for( int i = 0; i < data3d.length; i++ )
			{
				for( int j = 0; j < data3d[i].length; j++ )
				{
					for( int k = 0; k < data3d[i][j].length; k++ )
					{
						// Every value uses the header width, so any difference in shape from the
						// written array shifts every read that follows.
						data3d[i][j][k] = game.codec.readInt( data, ofs + len, byteWidth );
						len += byteWidth;
					}
				}
			}
		}
		else if ( obj instanceof int[][] )
		{
			int[][] data2d = (int[][])obj;
			
			for( int i = 0; i < data2d.length; i++ )
			{
				for( int j = 0; j < data2d[i].length; j++ )
				{
					data2d[i][j] = game.codec.readInt( data, ofs + len, byteWidth );
					len += byteWidth;
				}
			}
		}
		else if ( obj instanceof int[] )
		{
			int[] data1d = (int[])obj;
			
			for( int i = 0; i < data1d.length; ++i )
			{
				data1d[i] = game.codec.readInt( data, ofs + len, byteWidth );
				len += byteWidth;
			}
		}
		
		ofs += len;
		return ofs;
    }
	
}
