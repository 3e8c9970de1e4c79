package model;

import java.io.Serializable;

/**
 * 可序列化資料模型的基礎抽象類別。
 */
public abstract class SerializableBase implements Serializable {

}
