package welrevan;

import org.obrarix.communication.ServerMessage;
import org.obrarix.sessions.Session;

/**
 * A trade between two users in one room; each side is a TradePartner.
 */
public final class Trade {

    private final TradePartner partnerA;
    private final TradePartner partnerB;
    /**
     * Set by close(); both sides' messages may arrive at once, so a trade ends only once.
     */
    private boolean ended;

    public Trade(Session a, Session b) {
        partnerA = new TradePartner(this, a);
        partnerB = new TradePartner(this, b);

        ServerMessage msg = new ServerMessage(104);
        msg.appendInt(a.getUser().id);
        msg.appendInt(b.getUser().id);
        send(msg);

        update();
    }

    /**
     * Null when the session takes no part in this trade.
     */
    public TradePartner getPartner(Session session) {
        if(partnerA.getSession() == session)
            return partnerA;
        if(partnerB.getSession() == session)
            return partnerB;
        return null;
    }

    public void send(ServerMessage msg) {
        partnerA.getSession().send(msg);
        partnerB.getSession().send(msg);
    }

    /**
     * Shows both offers to both sides.
     */
    public void update() {
        ServerMessage msg = new ServerMessage(108);
        msg.appendObject(partnerA);
        msg.appendObject(partnerB);
        send(msg);
    }

    public boolean bothAccepted() {
        return partnerA.accepted() && partnerB.accepted();
    }

    /**
     * Waits until both sides have confirmed; then swaps the offers if both are still held, and
     * ends the trade either way.
     */
    public synchronized void complete() {
        if(ended || !partnerA.confirmed() || !partnerB.confirmed())
            return;

        if(partnerA.verifyItems() && partnerB.verifyItems()) {
            partnerA.transferItems(partnerB);
            partnerB.transferItems(partnerA);
            send(new ServerMessage(112));
        }

        close();
    }

    public synchronized void close() {
        if(ended)
            return;
        ended = true;
        send(new ServerMessage(110));
        partnerA.clear();
        partnerB.clear();
    }

}
