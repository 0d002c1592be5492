package jp.co.velralio.advop.riservice.util;

import java.util.List;

/**
 * Java5のenumを模した整数型の値を持つ列挙型です。enumの宣言にはIntEnumを継承した子クラスを作成してください。
 */
public abstract class IntEnum extends Enum {

  /**
   * この列挙型の値を表す整数です。
   */
  private int value;

  /**
   * コンストラクタです。
   *
   * @param name この列挙型の名前
   * @param value この列挙型の値を表す整数
   */
  protected IntEnum(String name, int value) {
    super(name);
    this.value = value;
  }

  /**
   * 整数値を元にEnumを取得します。
   *
   * @param value Enumの値を表す整数
   * @param enums このEnumが属する静的EnumのList
   * @return 取得されたEnum
   */
  protected static IntEnum getValueOf(int value, List enums) {
    int i;
    IntEnum ie;

    // A null list means the subclass has not frozen its values. This is reported as
    // IllegalStateException rather than NullPointerException.
    try {
      i = enums.size();
    } catch (final NullPointerException e) {
      /*
       * enumsがnullならばフリーズされていないEnumなので
       * インスタンス化されていないことになる。
       */
      throw new IllegalStateException("Enum is not frozen");
    }

    // Scans from the last element, so if values repeat, the entry latest in the list is returned.
    // No match throws IllegalArgumentException.
    while (0 <= --i) {
      ie = (IntEnum) enums.get(i);
      if (ie.value == value) {
        return ie;
      }
    }
    throw new IllegalArgumentException(); // 見つからない場合は例外
  }

  /**
   * Enumが持つ値であるintの整数値を取り出します。
   *
   * @return この列挙型の値を表す整数
   */
  public int getValue() {
    return this.value;
  }
}
