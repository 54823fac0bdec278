package akka

import akka.actor.{Actor, ActorCell}

/**
 * Registers the number of messages waiting in this actor's mailbox as a gauge while the actor
 * runs. It lives in Akka's package because the actor cell that holds the mailbox is private to
 * Akka.
 */
trait MailboxGauge extends Actor {

  protected def registerMailboxGauge(gauge: => Int): Unit

  protected def unregisterMailboxGauge(): Unit

  override def preStart(): Unit = {
    super.preStart()
    val cell = context.asInstanceOf[ActorCell]
    registerMailboxGauge(cell.numberOfMessages)
  }

  override def postStop(): Unit = {
    unregisterMailboxGauge()
    super.postStop()
  }
}
