/*
 * One side of a Trade, holding the session, the offered items and the accept and confirm flags.
 * Construction stores the trade on the session and gives the user the "trd" status, and clear
 * undoes both. Changes to the offer call trade.update. accept sends message 109, then 111 once
 * both sides have accepted. verifyItems checks that each offered item is still in the inventory,
 * and transferItems moves the offer to the other partner.
 */
package welrevan;

import java.util.ArrayList;
import java.util.List;

import org.obrarix.communication.SerializableObject;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.sessions.Session;

public final class TradePartner implements SerializableObject {

    private Trade trade;
    private Session session;
    private boolean accepted;
    private boolean confirmed;

    private List<Item> offer;

    public TradePartner(Trade trade, Session session) {
        this.trade = trade;
        this.session = session;
        accepted = false;
        confirmed = false;
        offer = new ArrayList<Item>(3);

        this.session.set("trade", this.trade);
        this.session.getRoomUser().addStatus("trd");
    }

    public void clear() {
        offer.clear();
        session.unset("trade");
        session.getRoomUser().removeStatus("trd");
        session.getItemInventory().refresh();
    }

    public void accept(boolean accept) {
        accepted = accept;

        // Withdrawing acceptance also drops any earlier confirmation.
        if(!accept)
            confirmed = false;

        ServerMessage msg = new ServerMessage(109);
        msg.appendInt(getSession().getUser().id);
        msg.appendBool(accept);
        trade.send(msg);

        if(trade.bothAccepted()) {
            // The same message object is reused for the both-accepted notice.
            msg.init(111);
            trade.send(msg);
        }
    }

    public void confirm() {
        confirmed = true;
        trade.complete();
    }

    public void addItem(Item item) {
        // Duplicates are ignored, and only items for which is('T') holds can be offered.
        if(offer.contains(item))
            return;
        if(!item.is('T'))
            return;

        offer.add(item);
        trade.update();
    }

    public void removeItem(Item item) {
        offer.remove(item);
        trade.update();
    }

    public boolean verifyItems() {
        for(Item item : offer) {
            if(!session.getItemInventory().containsItem(item.id))
                return false;
        }
        return true;
    }

    /**
     * Each item is removed from this inventory and added to the partner's; nothing is checked
     * here, so verifyItems is separate.
     */
    public void transferItems(TradePartner to) {
        for(Item item : offer) {
            session.getItemInventory().removeItem(item.id);
            to.getSession().getItemInventory().addItem(item, true);
        }
    }

    public boolean accepted() {
        return accepted;
    }

    public boolean confirmed() {
        return confirmed;
    }

    public Trade getTrade() {
        return trade;
    }

    public Session getSession() {
        return session;
    }

    public List<Item> getOffer() {
        return offer;
    }

    @Override
    public void serialize(ServerMessage msg) {
        msg.appendInt(getSession().getUser().id);
        msg.appendInt(offer.size());
        for(Item item : offer) {
            msg.appendInt(item.id);
            msg.appendStr(item.definition.getType());
            // The item id is written a second time in each item record.
            msg.appendInt(item.id);
            msg.appendInt(item.definition.spriteId);
            msg.appendBool(true);
            msg.appendBool(true);
            msg.appendStr("");
            msg.appendBool(false);
            msg.appendBool(false);
            msg.appendBool(false);
            // Items for which is('S') holds get an extra -1 at the end of their record.
            if(item.is('S'))
                msg.appendInt(-1);
        }
    }

}
