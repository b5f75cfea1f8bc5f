/*
 * Models a tree-building question: a fixed tree of nodes and a list of answer choices are read
 * from the byte stream, and the user grows the tree by attaching choices as new nodes under
 * existing ones. mNodes keeps the fixed nodes in its first mNrOfNodes slots and the user nodes
 * after them, so every index test against mNrOfNodes separates the two kinds. isAnswerCorrect
 * compares those user nodes with the expected answer nodes by name and parent index.
 * loadAnswerNodes and restoreNodesState swap the expected nodes in and the user's nodes back, and
 * saveState and restoreState carry all of this across a stream in one fixed order.
 */
package com.selmevel.android.vcelibrary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class VQuestion4 extends VQuestion implements Serializable {
	private static final long serialVersionUID = 254570958429555545L;

	private boolean mUserCollapseBtn;
	/**
	 * Holds the user's nodes while loadAnswerNodes shows the expected ones; empty otherwise.
	 */
	private Nodes mUserNodes;
	private final int mNrOfNodes;
	private final Nodes mNodes;
	private final AnswerChoices mAnswerChoices;
	private final boolean mMultipleInstance;
	private final String mAnswerChoicesTitle;
	private final String mTreeStructureTitle;
	private final AnswerNodes mAnswerNodes;

	VQuestion4(Vce vce, VBytes bytes, int questionNr) {
		super(vce, bytes, questionNr);
		mQuestionType = 4;
		mUserNodes = new Nodes();

		VBlock block = new VBlock(bytes);
		mNrOfNodes = block.readInt();
		mNodes = new Nodes(block, mNrOfNodes);
		mAnswerChoices = new AnswerChoices(block);
		block.close();

		// The answer-node ints are buffered here rather than decoded, because their layout depends
		// on mMultipleInstance, which comes later in the stream after the exhibits; AnswerNodes
		// reads that field, so it is built only once the flag has been read.
		block = new VBlock(bytes);
		int nrOfAnswerNodes = block.readInt();
		ArrayList<Integer> aux = new ArrayList<>();
		while (block.position() < block.length()) aux.add(block.readInt());
		block.close();

		mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);
		mMultipleInstance = bytes.readBoolean();
		mAnswerChoicesTitle = bytes.readString();
		mTreeStructureTitle = bytes.readString();
		readDescAndExp(vce, bytes);

		mAnswerNodes = new AnswerNodes(aux, nrOfAnswerNodes);

		bytes.skip(2);
	}

	public final boolean userCollapseBtn() { return mUserCollapseBtn; }

	public final void toggleUserCollapseBtn() { mUserCollapseBtn = !mUserCollapseBtn; }

	public final int nrOfNodes() { return mNrOfNodes; }

	/**
	 * Counts only the nodes the user added after the fixed ones.
	 */
	public final int nrOfUserNodes() { return mNodes.size() - mNrOfNodes; }

	public final Nodes nodes() { return mNodes; }

	public final Node node(int position) { return mNodes.get(position); }

	/**
	 * parentId is an index into mNodes, fixed or user; the new node takes the choice's name,
	 * becomes the only focused node, and its parent is expanded so the child shows.
	 */
	public final void addUserNode(int choiceId, int parentId) {
		mNodes.add(new Node(choiceId, parentId));
		setNodeFocused(mNodes.size() - 1);
		mNodes.get(parentId).setCollapsed(false);
	}

	/**
	 * Positions below mNrOfNodes are ignored, so fixed nodes cannot be removed; removing one
	 * shifts the later user nodes down by one index.
	 */
	public final void removeUserNode(int position) {
		if (position >= mNrOfNodes) mNodes.remove(position);
	}

	public final void removeAllUserNodes() {
		// Walks from the end so each removal leaves the indices still to visit unchanged.
		for (int i = mNodes.size() - 1; i >= mNrOfNodes; i--) {
			mNodes.remove(i);
		}
	}

	/**
	 * Parks the user's nodes in mUserNodes and puts the expected nodes in their place; addAll adds
	 * the same Node objects held by mAnswerNodes, not copies.
	 */
	public final void loadAnswerNodes() {
		mUserNodes.clear();

		for (int i = mNrOfNodes; i < mNodes.size(); i++) {
			mUserNodes.add(mNodes.get(i));
		}
		removeAllUserNodes();
		mNodes.addAll(mAnswerNodes);
	}

	/**
	 * Undoes loadAnswerNodes; if called without it, mUserNodes is empty and the user nodes are
	 * simply removed.
	 */
	public final void restoreNodesState() {
		removeAllUserNodes();
		mNodes.addAll(mUserNodes);
		mUserNodes.clear();
	}

	public final boolean isUserNode(int pos) { return pos >= mNrOfNodes; }

	/**
	 * Passing -1 leaves every node unfocused.
	 */
	public void setNodeFocused(int nodeId) {
		for (Node node : mNodes) node.mUserFocused = false;
		if (nodeId > -1) mNodes.get(nodeId).mUserFocused = true;
	}

	public void setUserNodeParentId(int nodeId, int parentId) {
		// Only user nodes can be reparented; fixed nodes keep their parent.
		if (nodeId >= mNrOfNodes) mNodes.get(nodeId).mParentId = parentId;
	}

	public final int nrOfAnswerChoices() { return mAnswerChoices.size(); }

	public final AnswerChoices answerChoices() { return mAnswerChoices; }

	public final AnswerChoice answerChoice(int choiceId) { return mAnswerChoices.get(choiceId); }

	public void setChoiceFocused(int choiceId) {
		for (AnswerChoice ac : mAnswerChoices) ac.mUserFocused = false;
		if (choiceId > -1) mAnswerChoices.get(choiceId).mUserFocused = true;
	}

	public final boolean multipleInstance() { return mMultipleInstance; }

	public final String answerChoicesTitle() { return mAnswerChoicesTitle; }

	public final String treeStructureTitle() { return mTreeStructureTitle; }

	public final int nrOfAnswerNodes() { return mAnswerNodes.size(); }

	public final AnswerNodes answerNodes() { return mAnswerNodes; }

	public final Node answerNode(int position) { return mAnswerNodes.get(position); }

	/**
	 * Correct when the user added exactly as many nodes as there are answer nodes and each answer
	 * node has some user node with the same parent index and name; order does not matter, so
	 * answers A and B both under node 0 match user nodes B then A under node 0.
	 */
	public final boolean isAnswerCorrect() {
		boolean correct = false;

		if (mAnswerNodes.size() == mNodes.size() - mNrOfNodes) {
			for (Node an : mAnswerNodes) {
				boolean found = false;

				for (int i = mNrOfNodes; i < mNodes.size(); i++) {
					Node un = mNodes.get(i);

					if ((an.mParentId == un.mParentId) && (an.mName.equals(un.mName))) {
						found = true;
						break;
					}
				}
				if (!found) {
					return correct;
				}
			}
			correct = true;
		}

		return correct;
	}

	public boolean isAnswered() { return mNodes.size() > mNrOfNodes; }

	@Override
	void saveState(ObjectOutputStream oos) throws IOException {
		super.saveState(oos);
		oos.writeInt(mNodes.size());
		for (Node n : mNodes) {
			oos.writeUTF(n.mName);
			oos.writeInt(n.mShape);
			oos.writeBoolean(n.mAllowAcceptChoices);
			oos.writeInt(n.mParentId);
			oos.writeBoolean(n.mUserCollapsed);
			oos.writeBoolean(n.mUserFocused);
		}
		oos.writeInt(mUserNodes.size());
		for (Node n : mUserNodes) {
			oos.writeUTF(n.mName);
			oos.writeInt(n.mShape);
			oos.writeBoolean(n.mAllowAcceptChoices);
			oos.writeInt(n.mParentId);
			oos.writeBoolean(n.mUserCollapsed);
			oos.writeBoolean(n.mUserFocused);
		}
		oos.writeBoolean(mUserCollapseBtn);
		for (Node n : mNodes) {
			oos.writeBoolean(n.mUserCollapsed);
			oos.writeBoolean(n.mUserFocused);
		}
		for (Node n : mAnswerNodes) {
			oos.writeBoolean(n.mUserCollapsed);
			oos.writeBoolean(n.mUserFocused);
		}
		for (AnswerChoice ac : mAnswerChoices) oos.writeBoolean(ac.mUserFocused);
	}

	@Override
	void restoreState(ObjectInputStream ois) throws IOException {
		super.restoreState(ois);
		int size = ois.readInt();
		mNodes.clear();
		for (int i = 0; i < size; i++) {
			Node n = new Node();
			n.mName = ois.readUTF();
			n.mShape = ois.readInt();
			n.mAllowAcceptChoices = ois.readBoolean();
			n.mParentId = ois.readInt();
			n.mUserCollapsed = ois.readBoolean();
			n.mUserFocused = ois.readBoolean();
			mNodes.add(n);
		}
		size = ois.readInt();
		mUserNodes.clear();
		for (int i = 0; i < size; i++) {
			Node n = new Node();
			n.mName = ois.readUTF();
			n.mShape = ois.readInt();
			n.mAllowAcceptChoices = ois.readBoolean();
			n.mParentId = ois.readInt();
			n.mUserCollapsed = ois.readBoolean();
			n.mUserFocused = ois.readBoolean();
			mUserNodes.add(n);
		}
		mUserCollapseBtn = ois.readBoolean();
		for (Node n : mNodes) {
			n.mUserCollapsed = ois.readBoolean();
			n.mUserFocused = ois.readBoolean();
		}
		for (Node n : mAnswerNodes) {
			n.mUserCollapsed = ois.readBoolean();
			n.mUserFocused = ois.readBoolean();
		}
		for (AnswerChoice ac : mAnswerChoices) ac.mUserFocused = ois.readBoolean();
	}

	public final class Node implements Serializable {
		private static final long serialVersionUID = -1202660736383484183L;

		private String mName;
		private int mShape;
		private boolean mAllowAcceptChoices;
		private int mParentId;
		private boolean mUserCollapsed;
		private boolean mUserFocused;

		private Node() {
		}

		/**
		 * A node built from a user's choice copies the choice's name, gets shape 4 and never
		 * accepts choices itself.
		 */
		private Node(int choiceId, int parentId) {
			mName = mAnswerChoices.get(choiceId).mName;
			mParentId = parentId;
			mShape = 4;
			mAllowAcceptChoices = false;
		}

		/**
		 * Fields are read in stream order: name, shape, accept flag, parent index.
		 */
		private Node(VBlock block) {
			mName = block.readString();
			mShape = block.readInt();
			mAllowAcceptChoices = block.readBoolean();
			mParentId = block.readInt();
		}

		public final String name() { return mName; }

		public final int shape() { return mShape; }

		public final boolean allowAcceptChoices() { return mAllowAcceptChoices; }

		public final int parentId() { return mParentId; }

		public boolean collapsed() { return mUserCollapsed; }

		public void setCollapsed(boolean collapsed) { mUserCollapsed = collapsed; }

		public boolean focused() { return mUserFocused; }
	}

	public final class Nodes extends ArrayList<Node> implements Serializable {
		private static final long serialVersionUID = 4891557018095440152L;

		public Nodes() {
		}

		public Nodes(int capacity) {
			super(capacity);
		}

		/**
		 * Reads nrOfNodes consecutive node records from the block.
		 */
		private Nodes(VBlock block, int nrOfNodes) {
			super(nrOfNodes);

			for (int i = 0; i < nrOfNodes; i++) {
				Node nd = new Node(block);
				super.add(nd);
			}
		}
	}

	public final class AnswerChoice implements Serializable {
		private static final long serialVersionUID = -8377381748723538580L;

		private String mName;
		private boolean mUserFocused;

		private AnswerChoice(VBlock block) { mName = block.readString(); }

		public final String name() { return mName; }

		public final boolean focused() { return mUserFocused; }
	}

	public final class AnswerChoices extends ArrayList<AnswerChoice> implements Serializable {
		private static final long serialVersionUID = -7335460673678935044L;

		/**
		 * The block gives a count followed by that many choice names.
		 */
		private AnswerChoices(VBlock block) {
			super(0);
			int nrOfChoices = block.readInt();
			super.ensureCapacity(nrOfChoices);
			for (int i = 0; i < nrOfChoices; i++) {
				super.add(new AnswerChoice(block));
			}
		}
	}

	public final class AnswerNodes extends ArrayList<Node> implements Serializable {
		private static final long serialVersionUID = -1936731429375312927L;

		/**
		 * In multiple-instance mode each answer node index i is given by a count followed by that
		 * many choice ids, each becoming a node under parent i: with ints 2,0,3,0,1,1 and three
		 * nodes, choices 0 and 3 go under node 0, none under node 1 and choice 1 under node 2.
		 */
		private AnswerNodes(ArrayList<Integer> ans, int nrOfAnswerNodes) {
			super(ans.size());
			int pos = 0;
			for (int i = 0; i < nrOfAnswerNodes; i++) {
				if (mMultipleInstance) {
					int nrOfInstances = ans.get(pos++);

					for (int j = 0; j < nrOfInstances; j++) {
						Node nd = new Node(ans.get(pos++), i);
						super.add(nd);
					}
				} else {
					// Otherwise each int belongs to the choice at its own position and holds that
					// choice's parent index, with -1 meaning the choice is not placed: ints 0,-1,2
					// put choice 0 under node 0 and choice 2 under node 2.
					int choiceId = pos;
					int parentId = ans.get(pos++);

					if (parentId > -1) {
						Node nd = new Node(choiceId, parentId);
						super.add(nd);
					}
				}
			}
		}
	}
}
