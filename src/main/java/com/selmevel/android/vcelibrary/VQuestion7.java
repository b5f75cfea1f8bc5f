/*
 * Models a question in which the user draws connections between objects using typed connectors,
 * and scores them against the expected connections. The constructor reads in a fixed order: the
 * connectors and objects from one block, the expected connections from a second block, then the
 * exhibits, description and explanation, then a layout block with a position for every object and
 * expected connection, and last the connector title and object size. The user's connections live
 * in a separate list that callers fill. isAnswerCorrect compares that list with the expected one,
 * and saveState and restoreState write and read it together with the objects' user positions.
 */
package com.selmevel.android.vcelibrary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class VQuestion7 extends VQuestion implements Serializable {
	private static final long serialVersionUID = 1400749825468405080L;

	/**
	 * One link from one object index to another through the connector numbered mConnectorNr, with
	 * an integer position in mX and mY.
	 */
	public class CConnection implements Serializable {
		private static final long serialVersionUID = -3986672065415602335L;
		
		private int mConnectorNr;
		private int mFrom;
		private int mTo;
		private int mX, mY;

		private CConnection(){}

		public CConnection(int connectorNr, int from, int to){
			mConnectorNr = connectorNr;
			mFrom = from;
			mTo = to;
		}

		/**
		 * Reads from, to and connector number, then a direction byte. A direction of 0 swaps the
		 * ends, so a stored 5 to 2 with direction 0 becomes from 2 to 5.
		 */
		private CConnection(VBlock block){
			mFrom = block.readInt();
			mTo = block.readInt();
			mConnectorNr = block.readInt();
			int direction = block.readByte();
			if (direction == 0) {
				int temp = mTo;
				mTo = mFrom;
				mFrom = temp;
			}
		}

		public final int connector(){
			return mConnectorNr;
		}
		public final int from(){
			return mFrom;
		}
		public final int to(){
			return mTo;
		}
		public final int getX(){
			return mX;
		}
		public final int getY(){
			return mY;
		}
		/**
		 * The cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
		 */
		public final void userSet(float x, float y){
			mX = (int) x;
			mY = (int) y;
		}
		public final void setFrom(int from){
			mFrom = from;
		}
		public final void setTo(int to){
			mTo = to;
		}
	}
	public final class CConnections extends ArrayList<CConnection> implements Serializable {
		private static final long serialVersionUID = -468436567350900537L;

		private CConnections(){}

		private CConnections(int nr){
			super(nr);
		}

		/**
		 * Reads a count and that many connections from a block of its own. The capacity reserved
		 * up front is capped by the bytes left in the block, so a large count reserves no more
		 * than the data could fill, while add still grows the list to n entries.
		 */
		private CConnections(VBytes bytes){
			super(0);
			VBlock block = new VBlock(bytes);
			int n = block.readInt();
			super.ensureCapacity((int) Math.min(n, block.length() - block.position()));
			for (int i = 0; i < n; ++ i){
				CConnection connection = new CConnection(block);
				super.add(connection);
			}
			block.close();
		}
	}
	public final class CConnector implements Serializable {
		private static final long serialVersionUID = -8765273356935237176L;
		private final String mConnectorName;
		private final int mConnectorType;
		private int mIndex;

		private CConnector(VBlock block){
			mConnectorName = block.readString();
			mConnectorType = block.readByte();
		}
		public final String name(){
			return mConnectorName;
		}
		public final int type(){
			return mConnectorType;
		}
		public final int index(){
			return mIndex;
		}
	}
	public final class CConnectors extends ArrayList<CConnector> implements Serializable {
		private static final long serialVersionUID = -6980343277328504994L;
		
		/**
		 * Connectors are read from the caller's block, which stays open for CObjects afterwards.
		 * Each connector gets its list position as its index, and isAnswerCorrect looks up a
		 * connection's connector number in this list.
		 */
		private CConnectors(VBlock block){
			super(0);
			int n = block.readInt();
			super.ensureCapacity((int) Math.min(n, block.length() - block.position()));
			for (int i = 0; i < n; ++ i){
				CConnector connector = new CConnector(block);
				connector.mIndex = i;
				super.add(connector);
			}
		}
	}
	public final class CObjects extends ArrayList<CObject> implements Serializable {
		private static final long serialVersionUID = 1350683769378640141L;
		
		private CObjects(VBlock block){
			super(0);
			int n = block.readInt();
			super.ensureCapacity((int) Math.min(n, block.length() - block.position()));
			for (int i = 0; i < n; ++ i){
				CObject object = new CObject(block);
				object.mIndex = i;
				super.add(object);
			}
		}
	}
	/**
	 * Holds the integer layout position that the question constructor reads, and a separate float
	 * position set through userSet that saveState keeps.
	 */
	public class CObject implements Serializable {
		private static final long serialVersionUID = -2017638374688965241L;
		
		private String mName;
		private int mX, mY;
		private float mUserX, mUserY;
		private int mIndex;
		private CObject(VBlock block){
			mName = block.readString();
		}
		public final String name(){
			return mName;
		}
		public final int x(){
			return mX;
		}
		public final int y(){
			return mY;
		}
		public final float userX(){
			return mUserX;
		}
		public final float userY(){
			return mUserY;
		}
		public final int index(){
			return mIndex;
		}
		public final void userSet(float x, float y){
			mUserX = x;
			mUserY = y;
		}
	}

	private final CConnectors mConnectors;
	private final CObjects mObjects;
	private final CConnections mConnections;
	private CConnections mUserConnections;
	
	protected final String mConnectorsTitle;
	protected final int mObjectHeight, mObjectWidth; 

	VQuestion7(Vce v, VBytes bytes, int nr){
		super(v, bytes, nr);
		mQuestionType = 7;
		VBlock block = new VBlock(bytes);
		mConnectors = new CConnectors(block);
		mObjects = new CObjects(block);
		block.close();
		// The expected connections come from their own block, which is read only after the
		// connectors and objects block is closed.
		mConnections = new CConnections(bytes);
		mUserConnections = new CConnections();
		mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);
		readDescAndExp(v, bytes);
		// The layout block lists positions in list order, first every object and then every
		// expected connection, so both lists must already be filled before this step.
		block = new VBlock(bytes);
		int n;
		for (n = 0; n < mObjects.size(); ++ n){
			mObjects.get(n).mX = block.readInt();
			mObjects.get(n).mY = block.readInt();
		}
		for (n = 0; n < mConnections.size(); ++ n){
			mConnections.get(n).mX = block.readInt();
			mConnections.get(n).mY = block.readInt();
		}
		block.close();
		mConnectorsTitle = bytes.readString();
		mObjectHeight = bytes.readInt();
		mObjectWidth = bytes.readInt();
	}
	public final CConnectors connectors(){
		return mConnectors;
	}
	public final CConnector connector(int i){
		return mConnectors.get(i);
	}
	public final CObjects objects(){
		return mObjects;
	}
	public final CObject object(int i){
		return mObjects.get(i);
	}
	public final CConnections connections(){
		return mConnections;
	}
	public final CConnection connection(int i){
		return mConnections.get(i);
	}
	public final CConnections userconnections(){
		return mUserConnections;
	}
	public final CConnection userconnection(int i){
		return mUserConnections.get(i);
	}
	public final String connectorsTitle(){
		return mConnectorsTitle;
	}
	public final int objectHeight(){
		return mObjectHeight;
	}
	public final int objectWidth(){
		return mObjectWidth;
	}

	@Override
	public final boolean isAnswerCorrect() {
		// The counts must match. Then every expected connection needs a user connection with the
		// same connector number and ends. Type 1 connectors require the same direction, while
		// other types also accept swapped ends, so an expected 0 to 3 on a type 2 connector
		// matches a user 3 to 0.
		if (mConnections.size() == mUserConnections.size()){
			for (CConnection questc : mConnections){
				boolean found = false;
				for (CConnection userc : mUserConnections){
					if (questc.mConnectorNr != userc.mConnectorNr) continue;
					if (mConnectors.get(questc.mConnectorNr).type() == 1){ // one-direction
						if (questc.mFrom == userc.mFrom && questc.mTo == userc.mTo){
							found = true; break;
						}
					} else if (questc.mFrom == userc.mFrom && questc.mTo == userc.mTo || questc.mFrom == userc.mTo && questc.mTo == userc.mFrom){
						found = true; break;
					}
				}
				if (!found)	return false;
			}
			return true;
		} else	return false;
	}
	@Override
	public boolean isAnswered(){
		return mUserConnections.size() > 0;
	}
	@Override
	void saveState(ObjectOutputStream out) throws IOException {
		super.saveState(out);
		// Writes the count, then five ints for each user connection, then two floats for each
		// object; restoreState reads them in this same order.
		out.writeInt(mUserConnections.size());
		for (CConnection c : mUserConnections){
			out.writeInt(c.mConnectorNr);
			out.writeInt(c.mFrom);
			out.writeInt(c.mTo);
			out.writeInt(c.mX);
			out.writeInt(c.mY);
		}
		for (CObject o : mObjects){
			out.writeFloat(o.mUserX);
			out.writeFloat(o.mUserY);
		}
	}
	@Override
	void restoreState(ObjectInputStream in) throws IOException {
		super.restoreState(in);
		int size = in.readInt();
		// Reusing the existing list keeps any reference returned earlier by userconnections
		// pointing at the restored entries.
		if (mUserConnections != null) mUserConnections.clear();
		else mUserConnections = new CConnections(size);
		CConnection c;
		for (int i = 0; i < size; ++i){
			c = new CConnection();
			c.mConnectorNr = in.readInt();
			c.mFrom = in.readInt();
			c.mTo = in.readInt();
			c.mX = in.readInt();
			c.mY = in.readInt();
			mUserConnections.add(c);
		}
		// The number of float pairs read comes from mObjects, so the stream must have been written
		// by a question with the same object count.
		for (CObject o : mObjects){
			o.mUserX = in.readFloat();
			o.mUserY = in.readFloat();
		}
	}
}
