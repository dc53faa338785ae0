import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TimeDisplay {

    private static GameState host;

    private static int level;

    private static int slot;

    private static boolean mirrored;

    private static int count;

    private static int unitMillis;

    public static Menu menu;

    public static Menu overlay;

    private static int[] digits;

    public static void setStats(int count, int unitMillis) {
        TimeDisplay.count = count;
        TimeDisplay.unitMillis = unitMillis;
    }

    public static void attachHost(GameState host) {
        digits = new int[10];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = -1;
        }
        TimeDisplay.host = host;
    }

    public static void setLevel(int level, boolean orientation) {
        TimeDisplay.level = level;
        slot = FixedMath.fromInt(TimeDisplay.level);
        mirrored = orientation;
    }

    public static void drawTime(Graphics g, int value) {
        Animation label = GameState.getSprite(65647);
        label.setPosition(host.viewWidth, 0);
        drawTimeDigits(g, value, host.viewWidth + label.getFrame(0).x + label.getFrame(0).width, label.getFrame(0).y, true, false, true, false);
    }

    private static void drawTimeDigits(Graphics g, int value, int x, int y,
                                       boolean adjustPosition, boolean isNumeric, boolean showFraction, boolean showLabel) {
        int remaining = value;
        int minutes = remaining / 60000;
        remaining -= minutes * 60000;
        int seconds = remaining / 1000;
        remaining -= seconds * 1000;
        int hundredths = remaining / 10;

        if (adjustPosition && !isNumeric) {
            Animation label = GameState.getSprite(65647);
            label.setPosition(host.viewWidth, 0);
        }

        Animation number = GameState.getSprite(65639);
        int drawX = x;
        int digit = 0;
        int length = 0;

        int onesFrame = hundredths % 10 - 1;
        int tensFrame = hundredths / 10 - 1;

        if (onesFrame == -1) {
            onesFrame = 9;
        }

        if (tensFrame == -1) {
            tensFrame = 9;
        }

        length = seconds + minutes * 60;

        if (showFraction) {
            number.setFrame(onesFrame);

            if (!isNumeric) {
                number.setPosition(drawX - (number.getFrame(0).width >> 1), y + (number.getFrame(0).height >> 1));
            }

            drawX -= number.getFrame(0).width;

            number.setFrame(tensFrame);

            if (!isNumeric) {
                number.setPosition(drawX - (number.getFrame(0).width >> 1), y + (number.getFrame(0).height >> 1));
            }

            drawX -= number.getFrame(0).width;

            number.setFrame(10);

            if (!isNumeric) {
                number.setPosition(drawX - (number.getFrame(0).width >> 1), y + (number.getFrame(0).height >> 1));
            }

            drawX -= number.getFrame(0).width;
        }

        if (length > 0) {
            while (length > 0) {
                digit = length % 10;
                length /= 10;
                digit -= 1;

                if (digit == -1) {
                    digit = 9;
                }

                number.setFrame(digit);

                if (!isNumeric) {
                    number.setPosition(drawX - (number.getFrame(0).width >> 1), y + (number.getFrame(0).height >> 1));
                }

                drawX -= number.getFrame(0).width;
            }
        } else {
            number.setFrame(9);

            if (!isNumeric) {
                number.setPosition(drawX - (number.getFrame(0).width >> 1), y + (number.getFrame(0).height >> 1));
            }

            drawX -= number.getFrame(0).width;
        }

        if (showLabel) {
            number.setFrame(11);

            if (!isNumeric) {
                number.setPosition(drawX - (number.getFrame(0).width >> 1), y + (number.getFrame(0).height >> 1));
            }

            drawX -= number.getFrame(0).width;
        }

        if (isNumeric) {
            // the first pass only measured the width; place again shifted by it
            drawTimeDigits(g, value, x + (x - drawX), y, adjustPosition, false, showFraction, showLabel);
        }

        elapsedMillis = value;
    }

    public static int elapsedMillis = 0;

    public static void buildMenu(GameContext ctx, int total, int stage, boolean win) {
        if (menu == null) {
            menu = new Menu();
            menu.setLayout(1, 20, 1);
            menu.setFonts(ctx, ctx, ctx);
            menu.setAlignment(4);

            menu.addItem(0, 1, Res.getString(103), null, -1);

            String timeText;

            if (total == -1) {
                timeText = "-";
            } else {
                int minutes = elapsedMillis / 60000;
                int remaining = elapsedMillis - minutes * 60000;
                int seconds = remaining / 1000;
                remaining -= seconds * 1000;
                int hundredths = remaining / 10;

                timeText = Integer.toString(minutes * 60 + seconds) + "." + (hundredths < 10 ? "0" : "") + hundredths;
            }

            menu.addItem(2, 1, Res.getString(107) + " " + timeText, null, -1);

            if (stage != -1) {
                switch (stage) {
                    case 1:
                        menu.addAnimatedItem(1, 1, Res.getString(88), null, -1);
                        break;

                    case 2:
                        menu.addAnimatedItem(1, 1, Res.getString(89), null, -1);
                        break;

                    case 3:
                        menu.addAnimatedItem(1, 1, Res.getString(90), null, -1);
                        break;

                    case 4:
                        menu.addAnimatedItem(1, 1, Res.getString(91), null, -1);
                        break;

                    default:
                        break;
                }
            } else {
                menu.addAnimatedItem(1, 1, "", null, -1);
            }

            if (win) {
                int bonusTime = count * unitMillis;

                String bonusText = "";

                if (count > 0) {
                    menu.addItem(7, 1, Res.getString(74) + " " + count, null, -1);

                    int currentMinutes = bonusTime / 60000;
                    int currentRemaining = bonusTime - currentMinutes * 60000;
                    int currentSeconds = currentRemaining / 1000;
                    currentRemaining -= currentSeconds * 1000;
                    int currentHundredths = currentRemaining / 10;

                    bonusText = Integer.toString(currentMinutes * 60 + currentSeconds) + "." + (currentHundredths < 10 ? "0" : "") + currentHundredths;

                    menu.addItem(8, 1, Res.getString(108) + " " + bonusText, null, -1);

                    int totalTime = Math.abs(elapsedMillis - bonusTime);

                    int currentTimeDiffMinutes = totalTime / 60000;
                    int currentTimeDiffRemaining = totalTime - currentTimeDiffMinutes * 60000;
                    int currentTimeDiffSeconds = currentTimeDiffRemaining / 1000;
                    currentTimeDiffRemaining -= currentTimeDiffSeconds * 1000;
                    int currentTimeDiffHundredths = currentTimeDiffRemaining / 10;

                    String totalText = (elapsedMillis < bonusTime ? "-" : "") + Integer.toString(currentTimeDiffMinutes * 60 + currentTimeDiffSeconds) + "." + (currentTimeDiffHundredths < 10 ? "0" : "") + currentTimeDiffHundredths;
                    menu.addItem(9, 1, Res.getString(109) + " " + totalText, null, -1);
                }
            }

            menu.setBackground(Res.getBackgroundImage(), (Res.getBackgroundWidth() * 75) / 100);
        }
    }

    public static void drawNumber(Graphics g, int value, Animation numbers, int x, int y, boolean behindLabel) {
        int tmp = value;
        int length = 0;

        while (tmp > 0) {
            tmp /= 10;
            length++;
        }

        // split into digit frames, least significant first
        int digit = 0;
        int indexSwitch = 0;

        if (value > 0) {
            int width = 0;

            while (value > 0) {
                digit = value % 10;
                value /= 10;
                digit -= 1;

                if (digit == -1) {
                    digit = 9;
                }

                if (behindLabel) {
                    numbers.setFrame(digit);
                    width += numbers.getFrame(0).width;
                }

                digits[indexSwitch++] = digit;
            }

            x -= width >> 1;

            for (int i = length - 1; i >= 0; i--) {
                numbers.setFrame(digits[i]);
                numbers.draw(g, x + (numbers.getFrame(0).width >> 1), y + (numbers.getFrame(0).height >> 1));
                x += numbers.getFrame(0).width;
            }
        } else {
            numbers.setFrame(9);
            numbers.draw(g, x + (numbers.getFrame(0).width >> 1), y + (numbers.getFrame(0).height >> 1));
        }
    }

    public static void drawBest(Graphics g, int value) {
        Animation label = GameState.getSprite(65637);

        label.setTime(GameState.bonusLimit);
        label.setPosition(0, 0);

        drawNumber(g, value, GameState.getSprite(65639),
                label.getFrame(0).x, label.getFrame(0).y, false);
    }

    public static int slotCoord(int value) {
        return FixedMath.toInt(FixedMath.multiply(value, slot));
    }

    public static int slotTop(int value) {
        return mirrored ? ((host.viewHeight - slotCoord(value) - Camera.getY()) - (host.viewHeight >> 1))
                : ((slotCoord(value) - Camera.getY()) + (host.viewHeight >> 1));
    }

    public static int slotCenterX(int index) {
        return slotCoord(index) - Camera.getX() + (host.viewWidth >> 1);
    }

    public static Screen loadRecord(int zone, int act, int difficulty) {
        String key = "QGD_" + Integer.toString(zone) + "_" + Integer.toString(act) + "_" + Integer.toString(difficulty);
        Screen screen = new Screen();
        byte[] data = Res.loadRecord(key);

        if (data != null) {
            try {
                ByteArrayInputStream streamBytes = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(streamBytes);

                screen.readFrom(stream);

                stream.close();
                streamBytes.close();
            } catch (Exception e) {
                screen = new Screen();
                screen.gameType = zone;
                screen.level = act;
                screen.stage = difficulty;
            }
        } else {
            screen.gameType = zone;
            screen.level = act;

            screen.stage = difficulty;
        }

        return screen;
    }

    public static void saveRecord(Screen screen) {
        try {
            ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(streamBytes);

            screen.writeTo(stream);

            String key = "QGD_" + Integer.toString(screen.gameType) + "_"
                    + Integer.toString(screen.level) + "_" + Integer.toString(screen.stage);

            Res.saveRecord(key, streamBytes.toByteArray(), 1);

            stream.close();
            streamBytes.close();
        } catch (Exception e) {
        }
    }

    public static void resetRecords() {
        for (int zone = 0; zone < 6; zone++) {
            int rank;

            for (int act = 0; act < 5; act++) {
                if (act == 0) {
                    rank = 0;
                } else if (act == 1 || act == 2) {
                    rank = 1;
                } else {
                    rank = 2;
                }

                Res.saveRecord("QGD_" + zone + "_" + act + "_" + rank, null, 1);
            }
        }
    }

    public static void clearBest() {
        Res.saveRecord("BGD", null, 1);
    }

    public static int indexOf(int zone, int act, int difficulty) {
        return zone * 15 + difficulty * 5 + act;
    }

    public static int difficultyClass(int difficulty) {
        switch (difficulty) {
            case 0:
                return 0;

            case 1:
            case 2:
                return 1;

            default:
                return 2;
        }
    }

    public static boolean isAtEnd(Animation movie) {
        return movie.frame >= movie.getFrameCount() - 1;
    }
}
