package djbo.hlpt;

class TrDialog$ChannelRangeData
{
  int from;
  int to;
  final int[] indices;
  final int minValue;
  final int maxValue;
  private final int defaultFrom;
  private final int defaultTo;

  TrDialog$ChannelRangeData(TrDialog dialog, String ch, int[] idx, int min, int max, int defFrom, int defTo)
  {
    indices = idx;
    minValue = min;
    maxValue = max;
    defaultFrom = defFrom;
    defaultTo = defTo;
    // Settings keys combine the channel name with idx[0], so idx must hold at least one entry. The
    // min and max bounds are passed along with the default.
    from = PFileManager.getInt("chan_grad_from_" + ch + idx[0], defaultFrom, minValue, maxValue);

    to = PFileManager.getInt("chan_grad_to_" + ch + idx[0], defaultTo, minValue, maxValue);
  }

  final void reset()
  {
    // Restores the constructor defaults. The stored settings are not touched.
    from = defaultFrom;
    to = defaultTo;
  }
}
