package cn.com.norvivel.buzz.cinema.activity;

/**
 * 备忘录：CinemaResources.createMemento()保存的资源状态，由restoreMemento()恢复
 */
public interface Memento {
}
