/*
 * Presents an outbound BACnetPacket as a DataLinkPacket so a DataLink can send it. Every getter
 * reads the wrapped packet on each call, so later changes to that packet stay visible.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.DataAttribute;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.DataAttributeProtocol;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class DataLinkPacketImpl implements DataLinkPacket {
  private BACnetPacket packet;

  public DataLinkPacketImpl(BACnetPacket packet) {
    this.packet = packet;
  }




  @Override
  public byte[] getDestMacAddress() {
    return packet.getDLDestinationAddress().getMacAddress();
  }

  public int getDestNetwork() {
    // The data-link destination must be a BACnetAddress; the cast is what yields the network
    // number.
    return ((BACnetAddress) packet.getDLDestinationAddress()).getNetwork();
  }

  @Override
  public byte[] getSourceMacAddress() {
    return packet.getDLSourceAddress().getMacAddress();
  }

  public int getSourceNetwork() {
    return ((BACnetAddress) packet.getDLSourceAddress()).getNetwork();
  }

  @Override
  public boolean getDataExpectingReply() {
    return packet.getDataExpectingReply();
  }

  @Override
  public boolean getLocalPacket() {
    return packet.getLocal_packet();
  }

  @Override
  public ByteBuffer getBuffer() {
    // ByteBuffer.wrap does not copy, so the returned buffer is backed by whatever array getData
    // returns.
    return ByteBuffer.wrap(packet.getBuffer().getData());
  }

  @Override
  public boolean isBroadcast() {
    return packet.isBroadcast();
  }

  @Override
  public byte[] getSeqNum() {
    return packet.getDllSeqNum();
  }

  @Override
  public boolean getReplyPostponed() {
    return packet.getSendReplyPostponed();
  }

  @Override
  public @Nullable List<DataAttribute> getDataAttributes() {
    // Protocol attributes are converted field by field. Null stays null, an empty list becomes an
    // immutable empty list, a single entry becomes an immutable one-element list, and two or more
    // are collected from a stream.
    List<DataAttributeProtocol> dataAttrbibuteProtocol = packet.getDataAttributes();

    if (dataAttrbibuteProtocol == null)
      return null;

    if (dataAttrbibuteProtocol.isEmpty())
      return Collections.emptyList();

    if (dataAttrbibuteProtocol.size() == 1) {
      DataAttributeProtocol d = dataAttrbibuteProtocol.get(0);
      return List.of(new DataAttribute(d.type, d.mustUnderstand, d.data));
    }

    return dataAttrbibuteProtocol.stream().map(d ->
        new DataAttribute(d.type, d.mustUnderstand, d.data)).collect(Collectors.toList());
  }
}
